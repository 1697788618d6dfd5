package game;

import javax.microedition.lcdui.Graphics;

/**
 * Everything that lives on a level: the player, words, coins, the key, doors, hints, hazards,
 * carriers and the birds and spiders in the air (a bird at a carrier's height sits on it).
 * The subtype is the spawn type. posX, posY is the base point (a door's top-left corner); the
 * sprite stands tier * 18 pixels above it. Sprites are drawn as plain coloured boxes.
 */
public final class Sprite {
    public static final int TYPE_PLAYER = 0;
    public static final int TYPE_HINT = 1;
    public static final int TYPE_WORD = 2;
    public static final int TYPE_ENEMY = 3;
    public static final int TYPE_COIN = 4;
    public static final int TYPE_HAZARD = 5;
    public static final int TYPE_CARRIER = 6;
    public static final int TYPE_BIRD = 7;
    public static final int TYPE_SPIDER = 8;
    public static final int TYPE_DOOR = 14;
    public static final int TYPE_KEY = 15;
    public static final int TYPE_COUNT = 16;
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_TRIGGERED = 1;
    public static final byte STATE_SUBTYPE_3 = 2;
    public static final byte STATE_SUBTYPE_6 = 3;
    public static final byte STATE_DOOR_CLOSED = 4;
    public static final byte STATE_DOOR_OPEN = 5;
    /** The player plays in this state; STATE_PLAYER + 1 is its start. */
    public static final byte STATE_PLAYER = 6;
    public static final byte STATE_WORD = 8;
    public static final byte STATE_WORD_ALT = 10;
    private static final int STATE_HINT_SHOWN = 12;
    private static final int STATE_IN_DOOR = 13;
    /** Jump height in pixels by the ticks gone or left, whichever is fewer; the top holds between. */
    private static final int[] LIFT = {0, 6, 11, 15, 17};
    /** Walk speed and jump ticks of forms 2 to 5: leaf quick, stone slow and heavy, wind floats longer, fire fastest. */
    private static final int[][] FORMS = {{3, 8}, {2, 6}, {3, 12}, {4, 8}};
    private static final int[] FORM_COLOURS = {0xE08020, 0x2090E0, 0x40C040, 0xC040C0};
    public static boolean debugDraw;
    public boolean alive = true;
    public int kind;
    public int subtype;
    public int health;
    public boolean hasKey;
    public byte[] wordData;
    public Spawn spawn;
    public int posX;
    public int posY;
    public int tier;
    private int state;
    private int facing = 3;
    private int look = -1;
    private int jump;
    private int jumpTicks;
    private int drop;
    private int hurtTicks;
    private int lastInput = 5;
    private int runDirection = -1;
    private int still;
    private int homeX;
    private int homeY;
    private int safeX;
    private int safeY;
    private int patrol;
    private Platform platform;

    public Sprite(int type, Level level) {
        this.kind = type;
        this.subtype = type;
    }

    public static void loadAnimations() {
        Animation.load();
    }

    public static Animation createAnimation(int id, int start) {
        return new Animation(id, start);
    }

    public void setState(int s) {
        this.state = s;
    }

    public void placeAt(int x, int y, int tier) {
        this.posX = x;
        this.posY = y;
        this.tier = tier;
    }

    public void placeOnGround(int x, int y) {
        int floor = LevelGrid.floorTier(x, y);
        // A pit, a wall or a point outside the map puts the sprite on tier 0.
        placeAt(x, y, floor < 0 || floor == LevelGrid.WALL ? 0 : floor);
    }

    public boolean isFloating() {
        return this.kind == TYPE_BIRD;
    }

    public boolean isHanging() {
        return this.kind == TYPE_SPIDER;
    }

    public boolean isCarrier() {
        return this.kind == TYPE_CARRIER;
    }

    public boolean isPassenger() {
        return this.kind == TYPE_BIRD;
    }

    public void attachTo(Platform p) {
        this.platform = p;
    }

    /** Busy while jumping, dropping, starting or leaving through a door. */
    public boolean isBusy() {
        return this.jump > 0 || this.drop > 0 || this.state != STATE_PLAYER;
    }

    /** In world 5, once its one-time flag is set, the player takes the special form (reward 3 opens there). */
    public boolean isSpecialForm() {
        GameCanvas game = GameCanvas.getInstance();
        // Flag 8 is the profile's one-time flag of world 5.
        return this.kind == TYPE_PLAYER && game.isEarlyWorld5Level() && game.currentProfile().hasFlag((byte) 8);
    }

    /** Horizontal facing (2, 3) and the up/down look (0, 1) are kept apart. */
    public boolean isFacing(int dir) {
        return dir == this.facing || dir == this.look;
    }

    public int distanceTo(int x, int y) {
        return Math.abs(this.posX - x) + Math.abs(this.posY - y);
    }

    /** Lower base points are drawn first; at the same one, the player comes last. */
    public boolean drawsBefore(Sprite o) {
        // The player's kind is 0, the lowest, so at an equal base point every other sprite goes
        // first.
        return this.posY < o.posY || this.posY == o.posY && this.kind > o.kind;
    }

    public Sprite getTarget() {
        return GameCanvas.nearestWord(this.posX, this.posY);
    }

    /** Sprites hold no images, so this only drops the platform; safe to call twice. */
    public void release(boolean all) {
        // The flag is not used.
        this.platform = null;
    }

    public void update(int direction) {
        if (this.platform != null) {
            this.posX = this.platform.x;
            // The rider keeps its tier, so it is drawn at the platform's y.
            this.posY = this.platform.y + 18 * this.tier;
        }
        if (this.kind == TYPE_PLAYER) {
            // There is one player a level, so its tick also moves the level's platforms.
            for (int i = 0; i < LevelGrid.platforms.length; i++) {
                LevelGrid.platforms[i].move();
            }
            updatePlayer(direction);
            return;
        }
        Sprite p = GameCanvas.player;
        if (this.kind == TYPE_ENEMY) {
            // Patrols 24 ticks each way and turns early at a wall or a change of floor.
            int dx = this.patrol < 24 ? 1 : -1;
            if (LevelGrid.floorTier(this.posX + 8 * dx, this.posY) != this.tier) {
                // Probes 8 pixels ahead. 47 - patrol mirrors the count into the way back, so the
                // enemy walks back as far as it came: blocked at 10, it turns to 37, then walks 38
                // to 47, ten steps back to its start.
                this.patrol = 47 - this.patrol;
            } else {
                this.posX += dx;
            }
            this.patrol = (this.patrol + 1) % 48;
        }
        // Enemies patrol in any substate, but touching only counts in substate 21.
        if (p == null || GameCanvas.subState != 21) {
            return;
        }
        boolean touch = touches(p);
        GameCanvas game = GameCanvas.getInstance();
        // A word cannot be taken mid-jump or mid-drop. index - 1 turns the 1-based spawn index
        // back into the word id.
        if (this.kind == TYPE_WORD && touch && !p.isBusy()) {
            this.alive = false;
            game.collectWord(this.spawn.index - 1);
        } else if (this.kind == TYPE_COIN && touch) {
            this.alive = false;
            game.addCoin();
            // A popup shows each time the profile's coin count is a multiple of 100 after the
            // coin.
            if (game.currentProfile().coins % 100 == 0) {
                game.showLivesPopup();
            }
        } else if (this.kind == TYPE_KEY && touch) {
            this.alive = false;
            p.hasKey = true;
            game.markKeyFound();
        } else if (this.kind == TYPE_DOOR) {
            // A door opens only for a player with the key, and only when it leads to a higher flat
            // level than the current one.
            if (touch && this.state == STATE_DOOR_CLOSED && p.hasKey && this.spawn.index > GameCanvas.currentLevel) {
                this.state = STATE_DOOR_OPEN;
            }
        } else if (this.kind == TYPE_HINT) {
            // A hint shows once per visit: it re-arms when the player steps off.
            if (this.state == STATE_TRIGGERED) {
                // The hint shows on the tick after the touch, then waits in STATE_HINT_SHOWN until
                // the player steps off.
                this.state = STATE_HINT_SHOWN;
                game.showHint(this.spawn.index);
            } else if (!touch) {
                this.state = STATE_IDLE;
            } else if (this.state == STATE_IDLE) {
                this.state = STATE_TRIGGERED;
            }
        } else if ((this.kind == TYPE_HAZARD || this.kind == TYPE_ENEMY) && touch && p.lift() < 9) {
            p.hurt(false);
        }
    }

    /** The playing player, on the same tier and close by; a door is touched anywhere on its square. */
    private boolean touches(Sprite p) {
        // Only the player in play, on the same tier, can touch.
        if (p.tier != this.tier || p.state != STATE_PLAYER) {
            return false;
        }
        if (this.kind == TYPE_DOOR) {
            // The door square is 24 by 24 from its top-left corner, matching its drawing.
            return p.posX >= this.posX && p.posX < this.posX + 24 && p.posY >= this.posY && p.posY < this.posY + 24;
        }
        // Within 9 pixels sideways and, along y, from 7 above to 13 below the sprite's base point.
        return Math.abs(p.posX - this.posX) < 10 && p.posY - this.posY > -8 && p.posY - this.posY < 14;
    }

    private int lift() {
        // jump counts down from jumpTicks to 1. With jumpTicks 8: jump 8 gives index 1 (6 pixels),
        // jump 5 index 4 (17), jump 1 index 1 (6). On the ground jump is 0 and so is the lift.
        return LIFT[Math.min(LIFT.length - 1, Math.min(this.jump, this.jumpTicks + 1 - this.jump))];
    }

    /** The row of the current form in FORMS and FORM_COLOURS. */
    private static int form() {
        // currentForm is clamped to 2-5, so rows 0-3 are always in range.
        return Math.max(0, Math.min(3, GameCanvas.getInstance().currentForm - 2));
    }

    /**
     * Directions 0-3 walk, 4 jumps (a fresh press; a walk of the last five ticks goes on in the
     * air) and 5 goes through an open door. A jump reaches a floor one tier up; a lower floor is dropped to; a pit or
     * running out of health costs a life.
     */
    private void updatePlayer(int direction) {
        // fresh is true only on the tick the input changes, so holding jump or door acts once.
        boolean fresh = direction != this.lastInput;
        this.lastInput = direction;
        GameCanvas game = GameCanvas.getInstance();
        if (this.state == STATE_PLAYER + 1) {
            this.state = STATE_PLAYER;
            // The start point becomes both the restart point and the first fall-back point.
            this.homeX = this.safeX = this.posX;
            this.homeY = this.safeY = this.posY;
            game.checkRewards();
            return;
        }
        if (this.state != STATE_PLAYER || GameCanvas.subState != 21) {
            return;
        }
        if (this.hurtTicks > 0) {
            this.hurtTicks--;
        }
        // A drop shrinks 6 pixels per tick, so a two-tier drop of 36 takes 6 ticks. No jump starts
        // until it reaches 0.
        this.drop = Math.max(0, this.drop - 6);
        if (this.jump > 0) {
            this.jump--;
        } else if (direction == 4 && fresh && this.drop == 0) {
            this.jump = this.jumpTicks = FORMS[form()][1];
        }
        // Checked before walking, so the player leaves from where the press found them.
        if (direction == 5 && fresh) {
            for (int i = 0; i < GameCanvas.entities.size(); i++) {
                Sprite door = (Sprite)GameCanvas.entities.elementAt(i);
                if (door.kind == TYPE_DOOR && door.state == STATE_DOOR_OPEN && door.touches(this)) {
                    this.state = STATE_IN_DOOR;
                    game.enterDoor(door.spawn.index);
                    return;
                }
            }
        }
        if (direction >= 0 && direction <= 3) {
            this.runDirection = direction;
            this.still = 0;
            step(direction);
        } else if (this.jump > 0 && this.runDirection != -1) {
            step(this.runDirection);
        } else if (++this.still > 5) {
            this.runDirection = -1;
        }
        if (this.jump > 0) {
            // The floor is not checked mid-jump, so a jump crosses a pit.
            return;
        }
        int floor = LevelGrid.floorTier(this.posX, this.posY);
        if (floor < 0) {
            hurt(true);
        } else if (floor < this.tier) {
            this.drop += (this.tier - floor) * 18;
            this.tier = floor;
        } else if (this.drop == 0) {
            this.safeX = this.posX;
            this.safeY = this.posY;
        }
    }

    /**
     * One walking step, unless a wall or a ledge too high is in the way. A jump reaches one tier
     * up; with the profile's easy controls on, a walk does too.
     */
    private void step(int direction) {
        int speed = FORMS[form()][0];
        int x = this.posX + (direction == 2 ? -speed : direction == 3 ? speed : 0);
        int y = this.posY + (direction == 0 ? -speed : direction == 1 ? speed : 0);
        // Directions 2 and 3 set facing and clear look; 0 and 1 set look but keep the last
        // horizontal facing.
        if (direction >= 2) {
            this.facing = direction;
            this.look = -1;
        } else {
            this.look = direction;
        }
        int floor = LevelGrid.floorTier(x, y);
        // On foot only the same tier passes; one tier more while jumping or with the option on. On
        // tier 1 in a jump, floors up to 2 pass; WALL (100) and a cell two tiers up always block.
        if (floor > this.tier + (this.jump > 0 || GameCanvas.getInstance().currentProfile().isOptionOn() ? 1 : 0)) {
            return;
        }
        this.posX = x;
        this.posY = y;
        if (floor > this.tier) {
            // Reaching a higher floor ends the jump at once.
            this.tier = floor;
            this.jump = 0;
        }
    }

    /**
     * A pit always hurts and puts the player back on the last safe floor; a hazard hurts unless
     * the player is still blinking. At no health a life is lost and the level starts over.
     */
    private void hurt(boolean pit) {
        if (!pit && this.hurtTicks > 0) {
            return;
        }
        // 20 blinking ticks: draw hides the player when hurtTicks % 4 is 2 or 3.
        this.hurtTicks = 20;
        this.jump = 0;
        this.drop = 0;
        // With health left, only a pit moves the player.
        if (--this.health > 0) {
            if (pit) {
                placeOnGround(this.safeX, this.safeY);
            }
            return;
        }
        GameCanvas game = GameCanvas.getInstance();
        game.loseLife();
        // Health refills from the profile and the player restarts at the home point.
        this.health = game.currentProfile().health;
        placeOnGround(this.homeX, this.homeY);
        if (game.currentProfile().lives > 0) {
            game.showLivesPopup();
        }
    }

    public void draw(Graphics g, int scrollX, int scrollY) {
        int x = this.posX - scrollX;
        // Screen y: the base point lifted 18 per tier and by the jump, and lowered by the drop.
        int y = this.posY - 18 * this.tier - scrollY - lift() + this.drop;
        int w = 10;
        int h = 10;
        int colour;
        switch (this.kind) {
        case TYPE_PLAYER:
            if (this.hurtTicks % 4 >= 2) {
                return;
            }
            w = 12;
            h = 18;
            colour = FORM_COLOURS[form()];
            break;
        case TYPE_WORD:
            colour = this.state == STATE_WORD_ALT + 1 ? 0xFF80FF : 0xFFFF40;
            break;
        case TYPE_COIN:
            w = h = 6;
            colour = 0xFFC000;
            break;
        case TYPE_KEY:
            h = 6;
            colour = 0xE0E0E0;
            break;
        case TYPE_HAZARD:
            w = 14;
            h = 5;
            colour = 0xFF2020;
            break;
        case TYPE_ENEMY:
            w = h = 12;
            colour = 0xA00000;
            break;
        case TYPE_CARRIER:
            w = 20;
            colour = 0x708090;
            break;
        case TYPE_BIRD:
            h = 6;
            colour = 0x40E0FF;
            break;
        case TYPE_SPIDER:
            w = h = 6;
            colour = 0x202020;
            break;
        case TYPE_DOOR:
            g.setColor(this.state == STATE_DOOR_OPEN ? 0x000000 : 0x804020);
            g.fillRect(x, y, 24, 24);
            g.setColor(0x402010);
            g.drawRect(x, y, 23, 23);
            return;
        default:
            h = 14;
            colour = 0x906030;
        }
        g.setColor(colour);
        // The box is centred on x and stands on the base point.
        g.fillRect(x - w / 2, y - h, w, h);
        if (debugDraw) {
            g.setColor(0xFFFFFF);
            g.drawRect(x - 10, y - 8, 20, 16);
        }
    }
}
