/*
 * Runs and draws the play screen. runLoop polls world.phase: phases -1, 2 and 4 wait three seconds
 * before moving on, phase 1 hands control back through game.state and game.gameMode, and the
 * playing phases advance world.tick in fixed 20 ms steps; every pass then repaints and sleeps.
 * paint also switches on the phase, and during play layers sky, scrolling tile rows, floor and
 * wall strip, shadowed sprites, particles, HUD and the blinking image. Tile rows are circular
 * buffers kept in step with world.rowScroll, while the static cloudLayers is moved on every sky
 * draw.
 */
package unnamed;

import com.veldator.sbullet.SBulletMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene extends GameScreen
{
  /**
   * With x 10 in phase 4 this leaves a 10-pixel margin on each side of the centred text.
   */
  public final static int textWidth = SBulletMIDlet.screenWidth - 20;
  
  /**
   * Static, so cloud positions carry over between scenes. Speed and remainder are in thousandths
   * of a pixel: with speed 300 the remainder reaches -1200 after four frames, the cloud moves 1
   * pixel left and -200 is kept.
   */
  public final static short[][] cloudLayers = {
    // x, y, image index, speed, sub-pixel remainder
    { 10, 25, 1, 300, 0 }, { 40, 10, 2, 600, 0 }, { 80, 5, 3, 400, 0 }, { 100, 20, 1, 900, 0 },
  };

  /**
   * Enemy health bars are right-aligned to this x and fill leftwards from it.
   */
  public final static int barRight = SBulletMIDlet.screenWidth - 3;

  private final SBulletMIDlet game;

  /**
   * runLoop runs while this is true; paint shows the loading screen when it is false.
   */
  public boolean running = true;

  public Board world;

  /**
   * One circular buffer of tile variant numbers per background row; rowOffsets[i] is the slot
   * drawn leftmost. Offsets are bytes, so each row must stay below 128 slots.
   */
  public byte [][] tileRows;
  public byte [] rowOffsets;
  public boolean blinkOn = false;             // blinking image currently visible
  /**
   * Counts toggles of blinkOn; the sixth toggle ends the blinking.
   */
  public int blinkCount = 0;

  public GameScene(SBulletMIDlet owner)
  {
    game = owner;
    world = owner.board;
    // Each new scene starts the owner's shared sprite list empty.
    game.spriteList = new Vector();

    tileRows = new byte[game.tileRowCount][];
    rowOffsets = new byte[game.tileRowCount];

    for (int i=0; i < game.tileRowCount; i++) {
      rowOffsets[i] = 0;
      // Two spare tiles cover the partly visible tile at each edge while the row is scrolled.
      final int tiles = SBulletMIDlet.screenWidth / game.tileWidths[i] + 2;
      tileRows[i] = new byte[tiles];

      for (int j=0; j < tiles; j++) {
        // The first tile is generated as if its left neighbour were tile 0, and each later one
        // follows the tile before it.
        byte lastTile = 0;
        if (j > 0) lastTile = tileRows[i][j - 1];
        tileRows[i][j] = generateTile(lastTile, i);
      }
    }
  }
  
  /**
   * Visibility callbacks only forward to the owner's resume and pause.
   */
  public final void showNotify()
  {
    game.resume();
  }
  
  public final void hideNotify()
  {
    game.pause();
  }
  
  private final void drawClippedImage(Graphics g, Image image, int clipRect, int x, int y)
  {
    // The four bytes give the atlas offset and the size of the region; y is the region's bottom
    // edge. E.g. offsets 16,0, size 8x10 at (50,27): clip (50,17,8,10), image drawn at (34,17), so
    // atlas columns 16 to 23 appear at 50 to 57.
    int offsetX = FrameAnimation.getUnsignedByte(clipRect, 0);
    int offsetY = FrameAnimation.getUnsignedByte(clipRect, 1);
    int clipWidth = FrameAnimation.getUnsignedByte(clipRect, 2);
    int clipHeight = FrameAnimation.getUnsignedByte(clipRect, 3);
    int y2 = y - clipHeight;

    // Trims the clip so it ends at the screen's bottom or right edge.
    if (y > SBulletMIDlet.screenHeight)
      clipHeight = SBulletMIDlet.screenHeight - y2;

    if (x + clipWidth > SBulletMIDlet.screenWidth)
      clipWidth = SBulletMIDlet.screenWidth - x;

    g.setClip(x, y2, clipWidth, clipHeight);
    g.drawImage(image, x - offsetX, y2 - offsetY, Graphics.TOP | Graphics.LEFT);
  }

  public final void fillBand(Graphics g, int y, int h, int color)
  {
    g.setColor(color);
    g.fillRect(0, y, SBulletMIDlet.screenWidth, h);
  }

  public final void drawSky(Graphics g)
  {
    if (game.level == 0) {
      int color1, color2, color3;
      if (game.useAltGraphics) {
        color1 = 0xffff2b63;
        color2 = 0xffd7194a;
        color3 = 0xffaf2143;
      } else {
        color1 = 0xff524cc6;
        color2 = 0xff423aa7;
        color3 = 0xff423b8b;
      }
      // Level 0 has three 20-pixel bands in one of two palettes and level 1 two 40-pixel bands;
      // paint calls this only for levels below 2.
      fillBand(g, 0, 20, color1);
      fillBand(g, 20, 20, color2);
      fillBand(g, 40, 20, color3);
    } else if (game.level == 1) {
      fillBand(g, 40, 40, 0);
      fillBand(g, 0, 40, 0x932600);
    }

    drawClippedImage(g, game.skyImage, SBulletMIDlet.skyRects[0], 70, 27);

    for (int i=0; i < cloudLayers.length; i++) {
      final short startY = cloudLayers[i][1];
      final short layer = cloudLayers[i][2];
      final int variant = SBulletMIDlet.skyRects[layer];

      // Sub-pixel motion: whole pixels leave the remainder and are added to x.
      cloudLayers[i][4] -= cloudLayers[i][3];
      int offset;

      if ((offset = cloudLayers[i][4] / 1000) != 0) {
        cloudLayers[i][0] += offset;
        cloudLayers[i][4] %= 1000;

        // Once a cloud is wider than its distance past the left edge it wraps to the right edge
        // with a random image 1 to 3; this frame still draws the old variant, so the new image
        // shows from the next frame.
        if (cloudLayers[i][0] < -FrameAnimation.getUnsignedByte(variant, 2)) {
          cloudLayers[i][0] = (short)SBulletMIDlet.screenWidth;
          cloudLayers[i][2] = (short)(Math.abs(SBulletMIDlet.random.nextInt() % 3) + 1);
        }
      }

      final short x = cloudLayers[i][0];
      drawClippedImage(g, game.skyImage, variant, x, startY);
    }
  }

  /**
   * Picks the tile right of tileType. Some tiles force their successor: level 0 runs 6, 7, 8, 9
   * and 10, 11, level 1 pairs 3-4, 5-6, 7-8. A random pick inside a run is moved to its start;
   * e.g. a level 0 roll of 9 becomes 6 and the next three calls return 7, 8, 9.
   */
  public final byte generateTile(int tileType, int row)
  {
    byte next;
    boolean onLevel0 = game.level == 0 && (tileType == 6 || tileType == 7 || tileType == 8 || tileType == 10);
    boolean onLevel1 = game.level == 1 && (tileType == 3 || tileType == 5 || tileType == 7);

    if (onLevel0 | onLevel1) return (byte)(tileType + 1);

    next = (byte)Math.abs(SBulletMIDlet.random.nextInt() % game.tileVariants[row]);

    onLevel0 = game.level == 0 && (next == 7 || next == 11);
    onLevel1 = game.level == 1 && (next == 4 || next == 6 || next == 8);

    if (onLevel0 | onLevel1) next--;
    if (game.level == 0 && (next == 8 || next == 9)) next = 6;
    else {
      // Outside forced runs two neighbours never match: equal picks step down, or up from 0 when
      // the row has more than one variant.
      if (tileType == next) {
        if (next > 0) next--;
        else if (next < game.tileVariants[row] - 1) next++;
      }
    }

    return next;
  }

  /**
   * Mirror of generateTile for the tile left of tileType: forced tiles return their predecessor
   * and random picks jump to a run's last tile, e.g. a level 0 roll of 7 becomes 9, then 8, 7, 6
   * follow. Level 2 always yields 0.
   */
  public final byte generateNeighborTile(int tileType, int row)
  {
    byte prev;

    if (game.level == 2) {
      return 0;
    } else {
      boolean onLevel0 = game.level == 0 && (tileType == 7 || tileType == 8 || tileType == 9 || tileType == 11);
      boolean onLevel1 = game.level == 1 && (tileType == 4 || tileType == 6 || tileType == 8);

      if (onLevel0 | onLevel1) return (byte)(tileType - 1);

      prev = (byte)Math.abs(SBulletMIDlet.random.nextInt() % game.tileVariants[row]);

      onLevel0 = game.level == 0 && (prev == 8 || prev == 10);
      onLevel1 = game.level == 1 && (prev == 3 || prev == 5 || prev == 7);

      if (onLevel0 | onLevel1) prev++;
      else if (game.level == 0 && (prev == 6 || prev == 7)) prev = 9;
      else if (prev == tileType) {
        if (prev > 0) prev--;
        else prev++;
      }
    }

    return prev;
  }

  /**
   * world.rowScroll[i] is the x of the leftmost tile and is kept between -tileWidth and 0. Only
   * one tile is replaced per row per frame, so a row must move less than a tile width between
   * frames.
   */
  public final void drawTiles(Graphics g)
  {
    for (int i=0; i < tileRows.length; i++) {
      // Scrolled a full tile left, e.g. width 16 at -17: the off-screen leftmost slot is refilled
      // from the rightmost tile, becomes the rightmost, and scroll returns to -1.
      if (world.rowScroll[i] <= -game.tileWidths[i]) {
        byte prev = tileRows[i][(rowOffsets[i] + tileRows[i].length - 1) % tileRows[i].length];
        tileRows[i][rowOffsets[i]] = generateTile(prev, i);
        rowOffsets[i] = (byte)(++rowOffsets[i] % tileRows[i].length);
        world.rowScroll[i] = (byte)(world.rowScroll[i] + game.tileWidths[i]);
      } else if (world.rowScroll[i] > 0) {
        rowOffsets[i]--;

        if (rowOffsets[i] < 0)
          rowOffsets[i] = (byte)(tileRows[i].length - 1);

        byte curTile = tileRows[i][(rowOffsets[i] + 1) % tileRows[i].length];
        tileRows[i][rowOffsets[i]] = generateNeighborTile(curTile, i);
        world.rowScroll[i] = (byte)(-game.tileWidths[i] + world.rowScroll[i]);
      }
      
      int x = world.rowScroll[i];
      int offset = 0;

      while (x < SBulletMIDlet.screenWidth) {
        // Slots are read from rowOffsets onward modulo the row length; firstTileIds turns a row's
        // variant into its tileRects index.
        final byte sequence = tileRows[i][(rowOffsets[i] + offset) % tileRows[i].length];
        final byte id = (byte)(sequence + game.firstTileIds[i]);
        int y = 49;

        if (i == 1) {
          // row 1 tiles 3 to 6 are drawn higher up
          switch (id) {
            case 3: y -= 5; break;
            case 4: y -= 5; break;
            case 5: y -= 30; break;
            case 6: y -= 30; break;
            default: break;
          }
        }

        drawClippedImage(g, game.levelImage, SBulletMIDlet.tileRects[id], x, y);
        x += game.tileWidths[i];
        offset++;
      }
    }
  }

  /**
   * Floor tiles fill from bottom edge 80 + floorHeight down to the screen bottom, then background
   * animations, then a wall strip with its bottom at 80; floor and wall share -floorOffset so they
   * scroll together.
   */
  public final void drawGrid(Graphics g)
  {
    final int startOfs = -game.floorOffset;
    int y = 80 + game.floorHeight;

    while (y - game.floorHeight < SBulletMIDlet.screenHeight) {
      int x = startOfs;
      while (x < SBulletMIDlet.screenWidth) {
        drawClippedImage(g, game.levelImage, SBulletMIDlet.tileRects[0], x, y);
        x += game.floorWidth;
      }
      y += game.floorHeight;
    }

    int i;

    for (i=0; i < SBulletMIDlet.backgroundAnimations.length; i++) {
      final FrameAnimation player = SBulletMIDlet.backgroundAnimations[i];

      // Animations not in state 4 are shifted by scrollX just for drawing, culled with a test that
      // treats offsetX as the frame centre, then restored so their stored position is unchanged;
      // state 4 is drawn as stored.
      if (player.state != 4) {
        final int saved = player.offsetX;
        player.offsetX -= SBulletMIDlet.scrollX;
        final int frameWidth = FrameAnimation.getUnsignedByte(SBulletMIDlet.clipRects[player.animationIndex][0], 2);
        final int halfWidth = frameWidth >> 1;

        if ((player.offsetX > -halfWidth) && (player.offsetX - halfWidth < SBulletMIDlet.screenWidth))
          SBulletMIDlet.backgroundAnimations[i].drawAt(g, System.currentTimeMillis());

        player.offsetX = saved;
      } else SBulletMIDlet.backgroundAnimations[i].drawAt(g, System.currentTimeMillis());
    }

    // Wall tiles cycle through tileRects 1 to wallTileCount, starting at floorTile modulo that
    // count.
    final int startTile = game.floorTile % game.wallTileCount;
    int tileOfs = startTile;
    int x = startOfs;

    while (x < SBulletMIDlet.screenWidth) {
      drawClippedImage(g, game.levelImage, SBulletMIDlet.tileRects[tileOfs + 1], x, 80);
      tileOfs = (tileOfs + 1) % game.wallTileCount;
      x += game.floorWidth;
    }
  }
  
  public final void drawSprites(Graphics g)
  {
    int i;
    GameScreen.clearClip(g);

    // All shadows go down in a first pass so no shadow covers a sprite; only entries of type 7 or
    // below get one. E.g. size 20 gives an ellipse from x-9, 22 wide and 6 tall around y.
    for (i=0; i < game.spriteList.size(); i++) {
      Bullet thing = (Bullet)game.spriteList.elementAt(i);
      if (thing.type > 7) continue;
      g.setColor(0x222222);
      final int ov = thing.size / 5;
      g.fillArc(thing.x - 13 + ov, thing.y - 3, 26 - ov, 6, 0, 360);
    }

    // List order is paint order, so later entries cover earlier ones.
    for (i=0; i < game.spriteList.size(); i++) {
      ((Bullet)game.spriteList.elementAt(i)).draw(g);
    }
  }

  // return the color that represents an actor's health
  public final int healthColor(ActorSprite actor)
  {
    // Health above the base maximum maxHealth[0][0] is blue; otherwise it is measured against the
    // actor's own maximum: with 100, health 20 is red, 40 yellow, 60 green.
    if (actor.health > Board.maxHealth[0][0]) return 0x00ff;
    else {
      if (actor.health < Board.maxHealth[actor.type][actor.variant] >> 2) return 0xff0000;
      else if (actor.health < Board.maxHealth[actor.type][actor.variant] >> 1) return 0xffff00;
    }

    return 0x00ff00;
  }

  /**
   * Bars are drawn at one pixel per two health points; the hero's frame is maxHealth[0][0]/2 + 1
   * wide.
   */
  public final void drawHud(Graphics g)
  {
    int percent;
    GameScreen.clearClip(g);
    g.setColor(0xffffff);

    final int maxBlue = Board.maxHealth[0][0] >> 1;
    g.drawRect(2, 14, maxBlue + 1, 5);
    if (SBulletMIDlet.hero.health <= Board.maxHealth[0][0]) percent = SBulletMIDlet.hero.health >> 1;
    else {
      // Above the base maximum a full green bar is laid first and the excess drawn over it, e.g.
      // base 100 and health 130 give 50 green pixels with 15 blue on top.
      g.setColor(0xff00);
      percent = (SBulletMIDlet.hero.health - Board.maxHealth[0][0])  >> 1;
      g.fillRect(3, 15, maxBlue, 4);
    }

    g.setColor(healthColor(SBulletMIDlet.hero));
    g.fillRect(3, 15, percent, 4);

    SBulletMIDlet.hero.animation.offsetX = 3;
    SBulletMIDlet.hero.animation.offsetY = 3;
    SBulletMIDlet.hero.animation.drawPart(g, 0, 1, 0, 0);

    Bullet thing = SBulletMIDlet.firstSprite;

    int y = 15;

    SBulletMIDlet.smallFont.drawString("" + game.score, g, 5, 25);

    if (SBulletMIDlet.hero.lives > 0) {
      GameScreen.clearClip(g);
      // The clip shows only an 11x4 part of spriteImages[8] as the lives icon.
      g.setClip(5, 35, 11, 4);
      g.drawImage(SBulletMIDlet.spriteImages[8], 5, 6, 0);
      SBulletMIDlet.smallFont.drawString("x" + SBulletMIDlet.hero.lives, g, 20, 35);
    }

    // Walks the sprite chain from firstSprite; y starts at 15 and grows by 18 while it stays
    // within 80, so at most four enemy bars (15, 33, 51, 69) appear.
    while (thing != null && y <= 80) {
      // Entries of type 7 or below must be ActorSprite instances for the cast below.
      if (thing.type <= 7 && (thing != SBulletMIDlet.hero && (thing.state == 1 || thing.state == 4 || thing.state == -2))) {
        final ActorSprite entity = (ActorSprite)thing;
        g.setColor(0xffffff);
        final int barWidth;
        int barValue = Board.maxHealth[thing.type][entity.variant];

        // Maxima above the base maximum get a quarter-scale frame, others half-scale.
        if (barValue > Board.maxHealth[0][0]) barWidth = barValue >> 2;
        else barWidth = barValue >> 1;

        GameScreen.clearClip(g);
        g.drawRect(barRight - barWidth - 1, y - 1, barWidth + 1, 5);

        if (thing.health <= Board.maxHealth[0][0]) barValue = thing.health >> 1;
        else {
          g.setColor(0xff00);
          g.fillRect(barRight - barWidth, y, barWidth, 4);
          barValue = (thing.health - Board.maxHealth[0][0])  >> 1;
        }

        g.setColor(healthColor(entity));
        g.fillRect(barRight - barValue, y, barValue, 4);
        thing.animation.offsetX = SBulletMIDlet.screenWidth - 5;
        thing.animation.offsetY = y - 12;
        thing.animation.drawPart(g, 0, 3, 0, 0);
        y += 18;
      }

      thing = thing.next;
    }
  }

  public final void drawBlinkImage(Graphics g)
  {
    if (blinkOn) {
      g.drawImage(game.goImage, 90, 30, 0);
    }
  }

  public final void drawParticles(Graphics g)
  {
    GameScreen.clearClip(g);

    // Positions are stored in thousandths of a pixel and only particles with positive life are
    // drawn.
    for (int i=0; i < world.particleCount; i++) {
      final int life = world.particles[i][4];
        
      if (life > 0) {
        final int x = world.particles[i][0] / 1000;
        final int y = world.particles[i][1] / 1000;

        if (world.particleMode == 0) {
          g.setColor(0xff0000);
          g.drawRect(x, y, 1, 1);
        } else if (world.particleMode == 1) {
          g.setColor(0xffff00);
          // The streak's end offset uses [2]/1000 across and [3]/70 down.
          g.drawLine(x, y, x + world.particles[i][2] / 1000, y + world.particles[i][3] / 70);
        } else {
          g.setColor(0xff00);
          // The square grows with remaining life, e.g. life 1200 gives size 3.
          final int size = 1 + life / 500;
          g.drawRect(x, y, size, size);
        }
      }
    }
  }

  final public void paint(Graphics g)
  {
    // runLoop clears running when it leaves, so frames painted after that show the loading screen.
    if (!running) {
      SBulletMIDlet.drawLoading(g);
      return;
    }

    String s;

    switch (world.phase) {
      case 0:
      case 3:
        // Level 2 and above draw no sky, only a black band from y 80 to 100.
        if (game.level < 2) {
          drawSky(g);
        } else {
          g.setColor(0);
          g.fillRect(0, 80, SBulletMIDlet.screenWidth, 20);
        }

        drawTiles(g);
        drawGrid(g);
        drawSprites(g);
        drawParticles(g);
        drawHud(g);
        drawBlinkImage(g);
        break;
      case 2:
        GameScreen.fillBackground(g, 0x00);

        s = Storage.texts[8 + game.level];
        // Graphics.HCENTER equals 1, which drawAligned treats as centring.
        SBulletMIDlet.smallFont.drawTextBlock(s, g, 0, 50, SBulletMIDlet.screenWidth, Graphics.HCENTER);

        // Stage number shown is level*3 + stage + 1, e.g. level 1 stage 2 shows 6.
        s = new StringBuffer(Storage.texts[25]).append(" ").append(game.level * 3 + game.stage + 1).toString();
        SBulletMIDlet.smallFont.drawTextBlock(s, g, 0, 70, SBulletMIDlet.screenWidth, Graphics.HCENTER);
        if (game.level == 2 && game.stage == 3) {
          SBulletMIDlet.smallFont.drawTextBlock(Storage.texts[26], g, 0, 90, SBulletMIDlet.screenWidth, Graphics.HCENTER);
        }
        break;
      case 4:
        GameScreen.fillBackground(g, 0x00);
        StringBuffer buf;

        SBulletMIDlet.smallFont.drawTextBlock(Storage.texts[29], g, 10, 20, textWidth, Graphics.HCENTER);

        // Each hint text serves two consecutive hint values.
        s = Storage.texts[30 + (world.hint >> 1)];
        SBulletMIDlet.smallFont.drawTextBlock(s, g, 10, 40, textWidth, Graphics.HCENTER);
        SBulletMIDlet.hero.draw(g);
        break;
      case -1:
        GameScreen.fillBackground(g, 0x00);

        // Literal backslash-n sequences in the texts become real newlines so drawParagraph breaks
        // there.
        s = Storage.replace(Storage.texts[24], "\\n", "\n");
        SBulletMIDlet.smallFont.drawTextBlock(s, g, 20, 40, SBulletMIDlet.screenWidth - 40, Graphics.HCENTER);

        s = Storage.replace(Storage.texts[32], "\\n", "\n");

        buf = new StringBuffer(s).append(": ").append(game.score);
        SBulletMIDlet.smallFont.drawTextBlock(buf.toString(), g, 20, 20, SBulletMIDlet.screenWidth - 40, Graphics.HCENTER);

        s = Storage.replace(Storage.texts[33], "\\n", "\n");
        SBulletMIDlet.smallFont.drawTextBlock(s, g, 20, 100, SBulletMIDlet.screenWidth - 40, Graphics.HCENTER);
    }
  }

  /**
   * Key events go only to the shared textCodec.
   */
  final public void keyPressed(int keyCode)
  {
    SBulletMIDlet.textCodec.keyPressed(keyCode);
  }

  final public void keyReleased(int keyCode)
  {
    SBulletMIDlet.textCodec.keyReleased(keyCode);
  }
  
  final public void runLoop()
  {
    long showTransition = System.currentTimeMillis();
    long frameTime;

    game.loadAll = false;
    running = true;
    // Sets logic time to now so no backlog of ticks runs on entry or after a pause.
    world.tickTime = System.currentTimeMillis() - world.referenceTime;

    while (running) {
      switch (world.phase) {
        case -1:
          // showTransition was last set by the playing branch, so the three seconds count from the
          // last game frame.
          if (System.currentTimeMillis() - showTransition >= 3000) {
            game.state = 6;
            game.loadAll = true;
            running = false;
          }

          break;
        case 2:
          if (System.currentTimeMillis() - showTransition >= 3000)
            world.phase = 0;

          break;
        case 4:
          world.animate(false);

          // Hero and timer are reset before phase 2, so the stage text then also stays three
          // seconds.
          if (System.currentTimeMillis() - showTransition >= 3000) {
            world.phase = 2;
            SBulletMIDlet.hero.stepIndex = 0;
            SBulletMIDlet.hero.direction = 1;
            SBulletMIDlet.hero.reset();
            showTransition = System.currentTimeMillis();
          }

          break;
        case 1:
          // After level 2 stage 3 gameMode 8 is chosen without loadAll; otherwise gameMode 7 with
          // loadAll.
          if (game.level == 2 && game.stage == 3) {
            game.state = 1;
            game.gameMode = 8;
          } else {
            game.state = 1;
            game.gameMode = 7;
            game.loadAll = true;
          }

          running = false;
          break;

        default:
          showTransition = System.currentTimeMillis();
          frameTime = showTransition - world.referenceTime;

          if (!world.paused) {
            long lag = frameTime - world.tickTime;

            // never catch up more than 120 ms of lag
            if (lag > 120) {
              // E.g. 300 ms of lag moves referenceTime forward 180 ms, leaving 120 ms, or six
              // ticks.
              world.referenceTime += (lag - 120);
              frameTime -= (lag - 120);
            }

            // fixed 20 ms logic steps
            while (world.tickTime < frameTime) {
              // Time beyond frameTime carries over: with tickTime 0 and frameTime 65, four ticks
              // run and tickTime ends at 80.
              world.tickTime += 20;
              world.tick();
            }

            // A nonzero goBlinkTime starts blinking; blinkOn toggles every 500 ms, and the sixth
            // toggle stops it with the image hidden.
            if (game.goBlinkTime != 0 && showTransition - game.goBlinkTime >= 500) {
              game.goBlinkTime = System.currentTimeMillis();
              blinkOn = !blinkOn;

              if (++blinkCount > 5) {
                game.goBlinkTime = 0;
                blinkCount = 0;
                blinkOn = false;
              }
            }
          } else {
            // A paused world ends the loop with gameMode 2 and state 1.
            running = false;
            game.gameMode = 2;
            game.state = 1;
          }
      }

      // serviceRepaints waits for the paint, so each pass shows the state just computed before the
      // 10 ms sleep.
      requestRepaint();
      display.serviceRepaints();

      try {
        Thread.sleep(10);
      } catch (InterruptedException ex) {
        ex.printStackTrace();
      }
    }
  }
}
