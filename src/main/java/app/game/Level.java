/*
 * Runs one race level, from loading its data to deciding the result. loadLevel reads the level
 * resource, the background image and the tile map, then calls reset to build the starting grid and
 * resume to let it run. Each call to update advances one frame of about 90 ms. step then
 * dispatches on phase: 0 is the intro, where obstacles drive ahead one at a time; 1 is play, where
 * the hero moves by velocity and map collisions change its target speed, ducking and jumping; 2 is
 * the outro, which ends in finish. State is shared through static fields (graphics, view size,
 * hero, obstacles, instance) and through the keys bitmask, which pressKey and releaseKey fill and
 * handleInput reads. Positions are kept in fixedX and fixedY shifted left by 8 bits, as the
 * assignments in reset show.
 */
package app.game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Level {

    /**
     * paint and paintHud draw through this shared Graphics, so it must be set before paint runs.
     */
    public static Graphics graphics;

    private GameScreen2 canvas;
    /**
     * While true, key events are ignored and paint returns early; update also skips step. reset
     * sets it and resume clears it.
     */
    private boolean paused;
    /**
     * Together with a null labels array, this makes pressKey and releaseKey ignore input.
     */
    private boolean labelled;
    public static int frameCount;
    public static int viewWidth;
    public static int viewHeight;
    public static boolean running;

    public static Level instance;
    /**
     * Bitmask built by keyMask: 0x4 up, 0x2 down, 0x8 left, 0x1 right. handleInput reads only the
     * up and down bits.
     */
    private int keys;
    public boolean firstFrameDone;

    public boolean finished = false;

    /**
     * step dispatches on this value: 0 intro, 1 play, 2 outro.
     */
    public int phase;
    public String[] labels;
    private boolean labelsShown = false;

    public static Actor hero;
    public static Actor[] obstacles;

    public TileMap map;

    public int scrollX;
    public int baseY;

    /**
     * Sprite sequence used for the hero and for every obstacle; unload releases it.
     */
    private int racerSequence;
    /**
     * Each step lasts stepTicks + 1 ticks, because runPlay compares tickCounter before
     * incrementing it.
     */
    private short stepTicks;
    /**
     * Sets both the number of obstacles and the number of steps in the race.
     */
    private int stepCount;
    private short obstacleSpeed;
    private short maxVelocity;
    /**
     * Stored as the file's top speed minus maxVelocity, so maxVelocity + slopeLimit equals that
     * top speed. It is the slope bonus and also the full scale of the speed bar.
     */
    private short slopeLimit;
    private short slope;
    private short brakeVelocity;
    private int collision;

    public boolean ducking = false;
    public boolean jumping = false;
    public int jumpTimer;
    public boolean won;

    /**
     * The camera aims this many pixels behind the hero's posX.
     */
    private int leadOffset;
    private short targetVelocity;
    private short velocity;
    private int stepsTaken;
    private int tickCounter;
    private byte stepIndex;
    public byte place;
    /**
     * Index of the obstacle being raced. It only grows, in spawnNext.
     */
    private byte activeIndex;
    private short accel;
    private short decel;
    /**
     * Holds one frame per obstacle, and reset reads its first stepCount entries.
     */
    private byte[] spawnPattern;

    private Sprite counter;
    private int fillColor;

    public Level(GameScreen2 canvas) {
        this.canvas = canvas;
    }

    public final void reset() {
        // paint uses map.scrollY as the height of the colour band above the map, so the band is
        // viewHeight - map.trackHeight pixels.
        this.map.scrollY = viewHeight - this.map.trackHeight;
        this.paused = true;
        this.leadOffset = 30;

        // Worked grid with stepCount 3: i=0 puts obstacle 2 at column 2, row 0 (x 98); i=1 puts
        // obstacle 1 at column 2, row 1; i=2 puts obstacle 0 at column 1, row 0; i=3 puts the hero
        // at column 1, row 1, at x 63 and y startY + 42.
        final int startY = 70 + this.map.scrollY;
        // Lay out the obstacles and the hero on a grid of two rows
        for (int i = 0; i <= stepCount; i++) {
            final int col = 2 - (i >> 1);
            final int row = (i & 1);

            if (i < stepCount) {
                // Obstacles are stored in reverse order
                final int idx = stepCount - i - 1;
                obstacles[idx] = new Actor(racerSequence, true, 0, 0);
                obstacles[idx].frame = 1;
                obstacles[idx].fixedY = (startY + row * 42) << 8;
                obstacles[idx].fixedX = (28 + col * 35) << 8;
                obstacles[idx].update();
                obstacles[idx].frame = spawnPattern[idx];
            } else {
                Level.hero.fixedY = (startY + row * 42) << 8;
                Level.hero.fixedX = (28 + col * 35) << 8;
                Level.hero.update();
            }
        }
        this.targetVelocity = this.maxVelocity;
        this.ducking = this.jumping = false;
        this.stepIndex = 0;
        this.tickCounter = 0;
        this.activeIndex = 0;
        // The hero starts behind all stepCount obstacles, so the HUD counter first shows
        // stepCount.
        this.place = (byte) (stepCount + 1);
        // -1 means no jump countdown is running; the countdown code only acts on values of 0 or
        // more.
        this.jumpTimer = -1;
        this.spawned = 0;
        this.map.scrollTo(0 - this.map.scrollX, 0 - this.map.scrollY);
    }

    public int spawned = 0;

    public final void finish(boolean won) {
        // finished is set first so that step, paint and moveObstacle stop at once. unload then
        // releases the sprites before the canvas is told the result.
        this.finished = true;
        this.unload();
        this.canvas.onLevelEnd(won);
    }

    public final void resume() {
        // Clearing keys stops a key held across a pause from staying pressed.
        this.keys = 0;
        this.paused = false;
    }

    public final void pause() {
        this.keys = 0;
        this.paused = true;
    }

    public final void pressKey(int keyCode) {
        if (this.paused || this.labelled && this.labels == null)
            return;
        this.keys |= this.keyMask(keyCode);
    }

    public final void releaseKey(int keyCode) {
        if (this.paused || this.labelled && this.labels == null)
            return;
        this.keys &= ~this.keyMask(keyCode);
    }

    /**
     * Draws in this order: the colour band above the map, the map, the actors, the HUD, then the
     * corner icon.
     */
    public final void paint() {
        if (this.paused || this.finished)
            return;

        final int availableHeight = map.scrollY;
        final int displayOffset = this.baseY - this.map.scrollY;

        // Fill the area above the map
        Level.graphics.setClip(0, 0, Level.viewWidth, availableHeight);
        Level.graphics.setColor(this.fillColor);
        Level.graphics.fillRect(0, 0, Level.viewWidth, availableHeight);

        Level.graphics.setClip(0, 0, Level.viewWidth, Level.viewHeight);
        this.map.paint(this.scrollX, displayOffset);

        Level.graphics.setClip(0, 0, Level.viewWidth, Level.viewHeight);
        if (this.phase == 0) {
            for (int i = 0; i < Level.obstacles.length; i++) {
                Level.obstacles[i].paintAt(-this.scrollX, 0);
            }
            Level.hero.paintAt(-this.scrollX, 0);
        } else {
            // The previous obstacle stays visible until it falls a quarter view width behind the
            // left edge; with viewWidth 176 that is while posX > scrollX - 44.
            if (this.activeIndex > 0
                    && Level.obstacles[this.activeIndex - 1].posX > this.scrollX - (Level.viewWidth >> 2)) {
                Level.obstacles[this.activeIndex - 1].paintAt(-this.scrollX, 0);
            }

            // The lower one is drawn last
            if (Level.hero.posY > (Level.obstacles[this.activeIndex]).posY) {
                Level.obstacles[this.activeIndex].paintAt(-this.scrollX, 0);
                Level.hero.paintAt(-this.scrollX, 0);
            } else {
                Level.hero.paintAt(-this.scrollX, 0);
                Level.obstacles[this.activeIndex].paintAt(-this.scrollX, 0);
            }
        }
        Level.graphics.setClip(0, 0, Level.viewWidth, Level.viewHeight);
        this.paintHud();
        // Icon in the bottom right corner
        GMIDlet.drawFrame(3, Level.viewWidth - GMIDlet.images[3].getWidth() - 2, Level.viewHeight - (GMIDlet.images[3].getHeight() >> 1) - 2, 1, 2, 0, 0x1);

        // Undoes whatever translation the Graphics holds, so the following icon is drawn in screen
        // coordinates.
        Level.graphics.translate(-Level.graphics.getTranslateX(), -Level.graphics.getTranslateY());

        // Same icon again, without translation
        int h = GMIDlet.images[3].getHeight() >> 1;
        int w = GMIDlet.images[3].getWidth();
        GMIDlet.drawFrame(3, Level.viewWidth - w - 2, Level.viewHeight - h - 2, 1, 2, 0, 0x1);
    }

    private void paintHud() {
        // Remaining obstacles counter
        this.counter.value = this.place - 1;
        this.counter.draw(GameScreen2.screenWidth - 13, 9);

        // Speed bar
        int maxWidth = GMIDlet.images[8].getWidth();
        int hh = GMIDlet.images[8].getHeight() >> 1;
        // With the image drawn at -hh and clipped to hh rows, only its lower half shows, at full
        // width, as the empty bar. The upper half is then clipped to the speed fraction.
        Level.graphics.setClip(0, 0, maxWidth, hh);
        Level.graphics.drawImage(GMIDlet.images[8], 0, 0 - hh, Graphics.LEFT | Graphics.TOP);
        // Multiplying before dividing keeps integer precision. Example: width 60, velocity 300 and
        // top speed 400 give a 45-pixel fill.
        maxWidth = maxWidth * this.velocity / (this.maxVelocity + this.slopeLimit);
        Level.graphics.setClip(0, 0, maxWidth, hh);
        Level.graphics.drawImage(GMIDlet.images[8], 0, 0, Graphics.LEFT | Graphics.TOP);

        Level.graphics.setClip(0, 0, Level.viewWidth, Level.viewHeight);
        maxWidth = GMIDlet.images[6].getWidth() - 7;

        // Progress bar with its marker
        final int w1 = GMIDlet.images[6].getWidth();
        Level.graphics.drawImage(GMIDlet.images[6], GameScreen2.screenWidth - w1, 0, Graphics.LEFT | Graphics.TOP);
        // Elapsed ticks over total ticks, scaled to the image width minus 7 and shifted by 5.
        // Example: stepTicks 100, stepCount 3, stepIndex 1 and tickCounter 50 give 150/300, so the
        // marker sits at half of maxWidth plus 5.
        int markerOffset = (this.stepIndex * this.stepTicks + this.tickCounter) * maxWidth
                / (this.stepTicks * this.stepCount) + 5;
        Level.graphics.drawImage(GMIDlet.images[7], GameScreen2.screenWidth - w1 + markerOffset, 0, Graphics.LEFT | Graphics.TOP);
    }

    public final void loadMap() {
        Level.viewWidth = GameScreen2.screenWidth;
        Level.viewHeight = GameScreen2.screenHeight;
        try {
            final String fname = "/b" + GameScreen2.currentLevel;
            final DataInputStream stream = new DataInputStream(
                    this.getClass().getResourceAsStream(fname.startsWith("/") ? "/b" + fname : "/b/" + fname));
            this.map = new TileMap(Level.viewWidth, Level.viewHeight);
            this.map.load(stream);
            stream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        this.map.resize(Level.viewWidth, Level.viewHeight);
        // Distance covered over the whole level, in map units
        final int decorN = this.maxVelocity * this.stepCount * this.stepTicks / (this.map.columns * TileMap.TILE);
        this.map.fillRegion(0, 0, decorN, 1);

        this.map.image = GMIDlet.images[5];
        // This must follow the image assignment, because each tile's width comes from the new
        // image's width divided by tilesPerRow.
        TileMap.tileWidth = map.image.getWidth() / TileMap.tilesPerRow;
    }

    /**
     * Order matters: the level data fixes the counts and speeds, the background goes into image
     * slot 5 before loadMap uses that slot, and reset needs the map from loadMap.
     */
    public final void loadLevel() {
        try {
            System.currentTimeMillis();
            Sound.stop();
            // instance is published before loading, and unload clears it again.
            Level.instance = this;
            Level.running = true;
            canvas.repaintNow();

            // Load the level data
            {
                final String fname = "/l" + GameScreen2.currentLevel;
                final DataInputStream stream = new DataInputStream(this.getClass()
                        .getResourceAsStream(fname.startsWith("/") ? "/b" + fname : "/b/" + fname));
                // Reads must stay in the file's field order: racer sequence, a skipped byte,
                // stepTicks, stepCount, obstacleSpeed, maxVelocity, brakeVelocity, background
                // number, accel, decel, top speed, pattern length and bytes, fill colour.
                this.racerSequence = stream.readByte() & 0xFF;
                stream.readByte();

                this.stepTicks = stream.readShort();
                this.stepCount = stream.readByte() & 0xFF;

                this.obstacleSpeed = stream.readShort();
                this.maxVelocity = stream.readShort();
                this.brakeVelocity = stream.readShort();
                final int bgImage = stream.readByte() & 0xFF;

                this.accel = stream.readShort();
                this.decel = stream.readShort();
                this.slopeLimit = (short) (stream.readShort() - this.maxVelocity);

                final int listLen = stream.readShort();
                this.spawnPattern = new byte[listLen];
                stream.readFully(this.spawnPattern);
                this.fillColor = stream.readInt();

                Level.hero = new Actor(this.racerSequence, true, 0, 0);
                Level.hero.looping = true;
                // Only the array is sized here; reset creates the Actor in each slot.
                this.obstacles = new Actor[this.stepCount];
                // Still, pre-create visual assets
                this.counter = new Sprite(GameScreen.counterSequence);
                this.counter.looping = true;
                this.counter.persistent = true;
                // This lock is balanced by the release of GameScreen.counterSequence in unload.
                Sprite.lock(GameScreen.counterSequence);

                Sprite.flush();
                stream.close();

                {
                    final String bgName = "/bg" + bgImage;
                    final DataInputStream stream2 = new DataInputStream(this.getClass()
                            .getResourceAsStream(bgName.startsWith("/") ? "/b" + bgName : "/b/" + bgName));
                    GMIDlet.readImage(stream2, 5);
                    stream2.close();
                }
            }

            // loadMap must precede reset, which reads map.scrollY and map.trackHeight. reset leaves the
            // level paused until resume.
            this.loadMap();
            this.reset();
            this.resume();
            canvas.repaintNow();
            // These are cleared after reset and resume so that the first-frame branch in update
            // runs once frameCount passes 1.
            Level.frameCount = 0;
            this.firstFrameDone = false;
            this.finished = false;
            this.phase = 0;
            canvas.pendingKey = 0;

            return;
        } catch (Exception exception) {
            System.out.println("ERROR: Game.run exception");
            exception.printStackTrace();
        }
    }

    /**
     * Releases racerSequence once for the hero and once for each non-null obstacle, then the
     * counter sequence, before flushing the cache.
     */
    public final void unload() {
        Level.instance = null;
        this.map = null;

        if (Level.hero != null)
            Sprite.release(racerSequence);
        for (int i = 0; i < Level.obstacles.length; i++) {
            if (Level.obstacles[i] != null) {
                Sprite.release(Level.obstacles[i].imageId);
                Level.obstacles[i] = null;
            }
        }
        Sprite.release(GameScreen.counterSequence);
        Sprite.flush();
        Level.running = false;
    }

    public static final Sprite createSprite(int sequence, boolean loop, int frame) {
        return Level.createSprite(sequence, loop, frame, true);
    }

    /**
     * With lock, a new Sprite is built from the cached entry; without it, the cached Sprite itself
     * is handed out with refCount raised to at least 1. Either way the sequence is locked.
     */
    public static final Sprite createSprite(int sequence, boolean loop, int frame, boolean lock) {
        Sprite img;
        if (lock) {
            img = new Sprite(Sprite.cache[sequence]);
        } else {
            img = Sprite.cache[sequence];
            if (img.refCount < 1)
                img.refCount = 1;
        }
        img.reset();
        img.looping = loop;
        if (frame >= 0)
            img.setFrame(frame);
        Sprite.lock(sequence);
        return img;
    }

    public final void updateFinal() {
        // Evaluated once, when the last step ends; place 1 means no obstacle was still ahead.
        this.won = this.place == 1;
    }

    public final boolean update() {
        // On the first update after two frames have counted, the current screen is cleared and
        // sound 1 starts.
        if (!this.firstFrameDone && Level.frameCount > 1) {
            this.firstFrameDone = true;
            this.canvas.setScreen(null);
            this.canvas.repaintNow();
            Sound.play(1);
        }
        final long curr = System.currentTimeMillis();

        Level.frameCount++;

        if (!this.paused) {
            this.step();
            this.canvas.repaintNow();
        }
        // Sleep for the rest of the frame
        long sleep = 0x5a + curr - System.currentTimeMillis();
        if (sleep > 0L) {
            synchronized (this) {
                try {
                    wait(sleep);
                } catch (final InterruptedException ignored) {
                }
            }
        } else {
            Thread.yield();
        }
        // The caller learns through this value when finish has run.
        return this.finished;
    }

    public final void step() {
        if (this.finished)
            return;
        switch (this.phase) {
            case 0:
                this.runIntro();
                break;
            case 1:
                this.runPlay();
                break;
            case 2:
                this.runOutro();
                break;
        }
    }

    public final void runIntro() {
        // Because >> binds after the subtraction, scrollX halves toward 0 on each tick: 40, 20,
        // 10.
        this.scrollX += (this.lead = 0) - this.scrollX >> 1;
        // Obstacles leave one at a time from the last index down to 0. Each counts as spawned once
        // it is more than viewWidth + 28 pixels past map.scrollX.
        if (this.spawned < Level.obstacles.length) {
            final int idx = Level.obstacles.length - this.spawned - 1;
            this.moveObstacle(idx);
            if (Level.obstacles[idx].posX - this.map.scrollX > Level.viewWidth + 28)
                this.spawned++;

        } else {
            this.phase = 1;
            // Starting play at waypoint 0 skips the nearest-waypoint search in moveObstacle.
            this.targetIndex = 0;
        }

        Level.hero.paint();
        for (int i = 0; i < Level.obstacles.length; i++) {
            Level.obstacles[i].paint();
        }
    }

    public final void runOutro() {
        Level.hero.fixedX += this.velocity;
        Level.hero.update();
        // The comparison uses the value before the increment, and runPlay set the timer to 0, so
        // finish fires on the 41st outro tick while the hero coasts at its last velocity.
        if (this.phaseTimer++ == 40) {
            this.finish(this.won);
        } else {
            if (this.jumping) {
                if (this.jumpTimer >= 0 && this.jumpTimer-- == 0) {
                    this.jumping = false;
                    Level.hero.setState(4);
                    this.jumpTimer = -1;
                }
            }
            Level.hero.paint();
            this.moveObstacle(this.activeIndex);
            Level.obstacles[this.activeIndex].paint();
        }
    }

    public final void runPlay() {
        Level.hero.fixedX += this.velocity;
        Level.hero.update();
        // The camera covers half the remaining distance each tick: from 0 toward 100 it reads 50,
        // 75, 87.
        this.scrollX += (this.lead = Level.hero.posX - this.leadOffset) - this.scrollX >> 1;

        // match the scroll with hero
        this.map.scrollTo(this.scrollX, 0 - this.map.scrollY);

        if (!this.jumping) {
            // If we are not jumping, check for tilemap slopes and collisions
            Level.hero.update();
            this.collision = this.map.collisionAt(Level.hero.posX, Level.hero.posY - this.map.scrollY);
            // slope still holds the value from the previous tick here, so a 0x02 tile raises the
            // target speed one tick after it is touched.
            this.targetVelocity = (short) (this.maxVelocity + this.slope);
            // Bit 0x20 slows the hero to brakeVelocity and ducks it; leaving such a tile restores
            // state 0.
            if ((this.collision & 0x20) != 0) {
                this.targetVelocity = this.brakeVelocity;
                if (!this.ducking) {
                    Level.hero.setState(0);
                    this.ducking = true;
                }
            } else if (this.ducking) {
                this.ducking = false;
                Level.hero.setState(0);
            }
            // The state 2 check stops a jump tile from restarting a jump already in progress.
            if ((this.collision & 0x10) != 0 && Level.hero.state != 2) {
                // Initiate jump
                this.slope = 0;
                Level.hero.setState(2);
                this.jumping = true;
            }
            if ((this.collision & 0x02) != 0) {
                this.slope = this.slopeLimit;
            } else {
                this.slope = 0;
            }
        }

        // Vertical movement from the keys
        this.handleInput();
        if (this.targetVelocity > this.velocity) {
            if (!this.jumping && !this.ducking && Level.hero.state != 0) {
                Level.hero.setState(0);
            }
            // Acceleration in the air is a quarter of the normal rate; accel 40 gives 10 per tick.
            this.velocity += (this.jumping) ? this.accel >> 2 : this.accel;

            // The speed is clamped so that acceleration never passes targetVelocity.
            if (this.velocity >= this.targetVelocity) {
                this.velocity = this.targetVelocity;
                if (!this.jumping && !this.ducking && Level.hero.state != 0) {
                    Level.hero.setState(0);
                }
            }
        } else if (this.targetVelocity < this.velocity) {
            this.velocity -= this.decel;
        }

        // After the last step the race moves to the outro once; every other step boundary may hand
        // over to the next obstacle.
        if (this.tickCounter++ == this.stepTicks) {
            this.stepIndex++;
            this.tickCounter = 0;
            if (this.stepIndex == this.stepCount) {
                if (this.phase != 2) {
                    this.phase = 2;
                    this.phaseTimer = 0;
                    this.updateFinal();
                }
            } else {
                this.spawnNext();
            }
            this.stepsTaken++;
        }

        if (this.jumping) {
            // jumpTimer is set by onSpriteEvent. When it reaches 0 the landing state 4 begins, and
            // the sprite's event 4 later returns the hero to state 0.
            if (this.jumpTimer >= 0 && this.jumpTimer-- == 0) {
                this.jumping = false;
                Level.hero.setState(4);
                this.jumpTimer = -1;
            }
        }
        Level.hero.paint();
        this.moveObstacle(this.activeIndex);
        Level.obstacles[this.activeIndex].paint();

        // Keep moving the previous obstacle while it is still on screen
        if (this.activeIndex > 0
                && Level.obstacles[this.activeIndex - 1].posX > this.scrollX - (Level.viewWidth >> 2)) {
            (Level.obstacles[this.activeIndex - 1]).fixedX += this.carry;
            this.carry >>= 1;
            (Level.obstacles[this.activeIndex - 1]).update();
            (Level.obstacles[this.activeIndex - 1]).paint();
        }

        final boolean heroFirst = Level.obstacles[this.activeIndex].posX < Level.hero.posX;
        // Counts the hero plus the obstacles still ahead of it. With stepCount 3 and activeIndex 0
        // this is 4, or 3 once the hero has passed obstacle 0. The HUD shows one less, and 1 marks
        // a win in updateFinal.
        this.place = (byte) (this.stepCount - this.activeIndex - (heroFirst ? 1 : 0) + 1);
    }

    private void shiftWaypoints(int by) {
        // This moves the map's shared waypoint list, so it affects every obstacle that steers by
        // it.
        for (int i = 0; i < this.map.waypoints.length; i++) {
            this.map.waypoints[i].x += by;
        }
    }

    /**
     * Steers one obstacle toward its waypoint. targetIndex is a single field, so all obstacles
     * share one current target.
     */
    private final void moveObstacle(int which) {
        if (this.finished) {
            return;
        }
        final Actor obstacle = Level.obstacles[which];
        final short speed = this.obstacleSpeed;
        int dx = 0;
        int dy = 0;
        obstacle.update();
        if (this.targetIndex < 0) {
            // Pick the nearest waypoint ahead of the obstacle
            int minDist = Integer.MAX_VALUE;
            short target = -1; // invalid
            for (int i = 0; i < this.map.waypoints.length; i++) {
                final Waypoint p;

                // Read as (fixedX + speed) >> 8, the pixel x after this tick's move. Only
                // waypoints beyond it can be chosen, and the smallest dx wins.
                if ((p = this.map.waypoints[i]).x > obstacle.fixedX + speed >> 8
                        && (dx = p.x - obstacle.posX) < minDist) {
                    minDist = dx;
                    target = (byte) i;
                }
            }
            // No waypoint lies ahead, so the whole set is pushed forward by map.columns * 14 and
            // the obstacle restarts from waypoint 0.
            if (target < 0) {
                this.shiftWaypoints(this.map.columns * TileMap.TILE);
                target = 0;
            }
            this.targetIndex = target;
        }
        Waypoint target;

        // Once the target is no longer beyond the next position, a successor is taken from
        // choiceTable at firstChoice plus a random offset below choiceCount. A waypoint with no
        // choices wraps the set forward.
        if ((target = this.map.waypoints[this.targetIndex]).x <= obstacle.fixedX + speed >> 8) {
            // new target required
            if (target.choiceCount <= 0) {
                this.shiftWaypoints(this.map.columns * TileMap.TILE);
                this.targetIndex = 0;
            } else {
                this.targetIndex = Waypoint.choiceTable[target.firstChoice
                        + (GMIDlet.randomInt(4) % target.choiceCount)];
            }
            target = this.map.waypoints[this.targetIndex];
        }

        // The waypoint's y is shifted down by map.scrollY, matching the collisionAt calls that
        // subtract scrollY.
        final int endY = target.y + this.map.scrollY;

        dx = target.x - obstacle.posX;
        dy = endY - obstacle.posY;

        // Keeps the division below from dividing by zero when the obstacle is level with its
        // target.
        if (dx == 0)
            dx = 1;

        // Moves along the straight line to the target: speed 256, dy 20 and dx 80 add 64 to
        // fixedY, a quarter pixel, for each pixel moved in x.
        obstacle.fixedY += speed * dy / dx;
        obstacle.fixedX += speed;
        obstacle.update();
    }

    /**
     * -1 makes moveObstacle search for the nearest waypoint ahead.
     */
    private short targetIndex = -1;

    public int carry = 0;

    private final void spawnNext() {
        // The handover happens only if the hero has passed the active obstacle. Because this runs
        // at most once per step for stepIndex 1 to stepCount - 1, activeIndex stays below
        // stepCount.
        final boolean heroFirst = Level.obstacles[this.activeIndex].posX < Level.hero.posX;
        if (heroFirst) {
            this.carry = this.obstacleSpeed;
            this.activeIndex++;
            // Read as (posX + viewWidth) << 8: the new obstacle enters one view width ahead of the
            // hero, at half the view height.
            Level.obstacles[this.activeIndex].fixedX = Level.hero.posX + Level.viewWidth << 8;
            Level.obstacles[this.activeIndex].fixedY = Level.viewHeight / 2 << 8;
            Level.obstacles[this.activeIndex].update();
        }
    }

    /**
     * Moves the hero vertically by the current velocity, the same amount it moves in x. The tile
     * at the destination is probed first, and bit 0x4 blocks the move; up and down can both apply
     * in one tick.
     */
    private final void handleInput() {
        boolean stayed = true;
        if (!this.jumping) {
            if ((this.keys & 0x4) != 0) {
                final int val = this.map.collisionAt(Level.hero.fixedX >> 8,
                        (Level.hero.fixedY - this.velocity >> 8) - this.map.scrollY);
                if ((val & 0x4) == 0) {
                    if (Level.hero.state != 5)
                        Level.hero.setState(5);
                    Level.hero.fixedY -= this.velocity;
                    Level.hero.update();
                    stayed = false;
                }
            }
            if ((this.keys & 0x2) != 0) {
                final int val = this.map.collisionAt(Level.hero.fixedX >> 8,
                        (Level.hero.fixedY + this.velocity >> 8) - this.map.scrollY);
                if ((val & 0x4) == 0) {
                    if (Level.hero.state != 6)
                        Level.hero.setState(6);
                    Level.hero.fixedY += this.velocity;
                    Level.hero.update();
                    stayed = false;
                }
            }
            // When no vertical move happened, the climbing states 5 and 6 are dropped back to
            // state 0.
            if (stayed && (Level.hero.state == 5 || Level.hero.state == 6)) {
                if (this.ducking) {
                    Level.hero.setState(0);
                } else {
                    Level.hero.setState(0);
                }
            }
        }
    }

    public final int keyMask(int keyCode) {
        // While labels exist and are not yet shown, select-type keys map to 0x1 | 0x10 and every
        // other key not listed gives 0.
        if (this.labels != null && !this.labelsShown) {
            switch (keyCode) {
                case 56: // numpad 8
                case -2: // down
                    return 0x2; // down
                case 50: // numpad 2
                case -1: // up
                    return 0x4; // up
                case 53: // numpad 5
                case 0:
                case -5: // select
                case -7:
                    return 0x1 | 0x10;
            }
            return 0;
        }
        if (keyCode == -3) {
            return 0x8; // left
        } else if (keyCode == -4) {
            return 0x1; // right
        } else if (keyCode == -1) {
            return 0x4; // up
        } else if (keyCode == -2) {
            return 0x2; // down
        }
        switch (keyCode) {
            case 50: // numpad 2
                return 0x4; // up
            case 52: // numpad 4
            case 49: // numpad 1
                return 0x8; // left
            case 54: // numpad 6
            case 51: // numpad 3
                return 0x1; // right
            case 56: // numpad 8
                return 0x2; // down
        }
        // Unlisted keys give 0, so pressKey and releaseKey leave keys unchanged.
        return 0;
    }

    public int phaseTimer;
    /**
     * The camera target last computed; runIntro sets it to 0.
     */
    public int lead = 0;

    public final void onSpriteEvent(Sprite who, int what) {
        if ((Actor) who == Level.hero) {
            if (this.jumping && what == 2) {
                Level.hero.setState(3);
                // Airtime shrinks as speed grows: frame 2 at velocity 512 gives (16 << 8) / 512 =
                // 8 ticks.
                this.jumpTimer = (14 + Level.hero.currentFrame() << 8) / this.velocity;
            } else if (what == 4) {
                Level.hero.setState(0);
            }
        }
    }
}
