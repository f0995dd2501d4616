/*
 * Runs each level object frame by frame: advance() dispatches on kind to the player's input
 * handling, the enemy's chase and strike choices, or the one-shot zone, pickup and exit checks,
 * while tick() counts down timers, applies gravity and collision-checked movement, then steps the
 * animation. The player and enemies meet through shared statics: playerActor is the target of
 * enemies and zones, frozen stops enemy decisions, and comboHits, comboTimer and hudStates track
 * landed strikes. Collision reads GameCanvas's cell map and the closed doors in its actor list.
 * Strikes rely on advance running before tick, because a strike lands on the advance that sees its
 * timer at 4.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every object of a level: the player, enemies, doors, pickups, zones, the exit and decorations,
 * plus the camera (cameraActor holds the negated view origin) and the puppets of scenes.
 * Positions are 8.8 fixed point map units, 16 units to a 20 pixel tile, at the actor's feet.
 * GameCanvas calls advance() on the main list (decisions and contacts), draws, then tick()
 * (movement and animation).
 */
public class Actor
{
	/**
	 * Must be set before relocate(), which reads it unguarded; while it is null render() draws
	 * nothing and isActive() answers true.
	 */
	public static Actor cameraActor;
	/**
	 * Read every frame by zones, pickups and enemies; playerInBox() tolerates null, while
	 * advanceEnemy() and an enemy's death dereference it directly.
	 */
	public static Actor playerActor;
	/** sin of 0..180 degrees, scale 256. */
	public static short[] sinTable;
	/** Bit 0 is always set; bits 1.. unlock the cinematics. */
	public static int unlockMask = 1;
	/** The time-freeze power is ready (energy at least FREEZE_COST). */
	public static boolean sparkOn;
	/** Time is frozen: only the player moves. */
	public static boolean frozen;
	/** The last HUD slot in use, -1 none. */
	public static int lastHudSlot = -1;
	/** Per HUD slot: 1 waiting for the next hit, 2 hit landed. */
	public static int[] hudStates = new int[3];
	public static Actor leftAnchor;
	public static Actor rightAnchor;

	public static final int KIND_PLAYER = 262145;
	public static final int KIND_ENEMY = 458754;
	public static final int KIND_HINT = 5;
	public static final int KIND_DOOR = 6;
	public static final int KIND_PICKUP = 10;
	public static final int KIND_CHECKPOINT = 11;
	public static final int KIND_EVENT = 524304;
	public static final int KIND_EXIT = 196621;

	/** Body half width and height in map units (player and enemies). */
	public static final int HALF_WIDTH = 6;
	public static final int BODY_HEIGHT = 28;
	/** Speeds in 8.8 map units per frame (14 frames a second). */
	public static final int WALK_SPEED = 1024;
	public static final int ENEMY_SPEED = 768;
	public static final int ROLL_SPEED = 2048;
	public static final int ROLL_FRAMES = 8;
	/**
	 * Traced through tickBody, which adds GRAVITY before moving: vy runs -3072, -2560, ... 0,
	 * rising 12+10+8+6+4+2 = 42 units, a little over two and a half tiles.
	 */
	public static final int JUMP_SPEED = 3584;
	public static final int GRAVITY = 512;
	/**
	 * 12 units a frame, under one 16 unit tile, and move() falls back to unit steps when blocked,
	 * so a fall stops on the floor it reaches.
	 */
	public static final int MAX_FALL = 3072;
	public static final int KNOCKBACK = 1024;
	/** Strikes: reach in map units, damage in health points. */
	public static final int STRIKE_REACH = 24;
	/**
	 * Against ENEMY_HEALTH 30, two plain strikes leave 10 and a doubled third combo strike (20)
	 * beats the enemy.
	 */
	public static final int STRIKE_DAMAGE = 10;
	public static final int ENEMY_REACH = 20;
	public static final int ENEMY_DAMAGE = 10;
	public static final int ENEMY_SIGHT = 112;
	public static final int ENEMY_HEALTH = 30;
	public static final int BEAT_ENERGY = 20;
	/** Time freeze: energy needed to start, energy drained per frame. */
	public static final int FREEZE_COST = 20;
	/**
	 * From full energy 100 a freeze lasts 100 frames, about seven seconds at 14 frames a second;
	 * started with the minimum 20 it lasts 20 frames.
	 */
	public static final int FREEZE_DRAIN = 1;
	/** Frames without a landed hit before the HUD slots clear. */
	public static final int COMBO_PAUSE = 20;

	private static int comboHits;
	private static int comboTimer;

	/** 8.8 map units, feet of the actor. */
	public int x;
	public int y;
	/**
	 * 1 facing left, 0x20000 in the air, 0x100000 hit this frame, 0x800000 control frozen,
	 * 0x4000000 humanoid puppet, 0x8000000 puppet animation loops, 0x20000000 hidden and paused,
	 * 0x40000000 always ticks, 0x80000000 always renders.
	 */
	public int flags;
	/** 1 standing, 2 in the air, 3 striking, 4 rolling, 5 hurt, 9 dying; zones 0 armed, 1 used. */
	public int state;
	public int health;
	/** 0 hit this frame, 1 state timer, 2 strike cooldown, 4 invulnerable frames, 5 energy. */
	public int[] stats = new int[16];
	public int kind;
	/** List: -1 idle, 0 static, 3 effect, 1 and 2 main back and front layer, 4 main, not drawn. */
	public int type;
	public int id = -1;
	public int group;
	/** Sprite override of puppets: frame spriteId, then spriteAlt over it, while spriteMode is -1. */
	public int spriteId = -1;
	public int spriteAlt = -1;
	public int spriteMode;
	/** Palette of humanoid puppets. */
	public int variant;
	public int animTick;
	public int animStep;
	/** Screen point from relocate(). */
	public int screenX;
	public int screenY;

	/** Index into GameCanvas.levelSprites, -1 none. */
	private int sprite = -1;
	private int anim;
	/**
	 * When true, animate() restarts the animation the frame its last step is done; otherwise the
	 * last frame is held.
	 */
	private boolean looping;
	private int palette;
	private boolean puppet;
	private int[] params;
	private int vx;
	private int vy;
	/** Zone box in map units: width and height. */
	private int boxW;
	private int boxH;

	public Actor()
	{
		params = new int[14];
	}

	/**
	 * Spawn script actor; x, y in whole map units. Adds itself to GameCanvas's lists, except the
	 * player, which the script adds and places.
	 */
	public Actor(int kind, int sprite, int x, int y, int[] params)
	{
		this.kind = kind;
		this.sprite = sprite;
		this.x = x << 8;
		this.y = y << 8;
		this.params = new int[14];
		if(params != null)
		{
			for(int i = 0; i < params.length && i < 14; i++)
				this.params[i] = params[i];
		}
		int[] p = this.params;
		switch(kind)
		{
			case KIND_PLAYER:
				type = 2;
				health = 100;
				stats[5] = 100;
				state = 1;
				break;

			case KIND_ENEMY:
				type = 2;
				palette = p[0] < 1 || p[0] > 8 ? 1 : p[0];
				health = p[1] > 0 ? p[1] : ENEMY_HEALTH;
				state = 1;
				break;

			case KIND_HINT:
			case KIND_CHECKPOINT:
				type = 4;
				// Hints and checkpoints take their box from p[1] and p[2], leaving p[0] for the
				// hint number or checkpoint argument; events use p[2] and p[3] because p[0] and
				// p[1] go to handleEvent().
				boxW = p[1];
				boxH = p[2];
				break;

			case KIND_EVENT:
				type = 4;
				boxW = p[2];
				boxH = p[3];
				break;

			case KIND_DOOR:
				// Doors start in state 0, closed, which blocked() treats as solid until onEvent()
				// opens them.
				type = 1;
				group = p[0];
				break;

			case KIND_PICKUP:
			case KIND_EXIT:
				type = 1;
				break;

			default:
				type = 0;
				break;
		}
		play(0, kind != KIND_DOOR);
		if(kind != KIND_PLAYER)
			GameCanvas.addActor(this);
	}

	/**
	 * Scene puppet; x, y in whole map units, extra the first animation. Added to no list.
	 */
	public Actor(int kind, int sprite, int x, int y, int extra)
	{
		this.kind = kind;
		this.sprite = sprite;
		this.x = x << 8;
		this.y = y << 8;
		params = new int[14];
		type = -1;
		puppet = true;
		setAnim(extra);
	}

	public static int sin(int degrees)
	{
		if(sinTable == null)
			return 0;
		int d = degrees % 360;
		if(d < 0)
			d += 360;
		if(d <= 180)
			return sinTable[d];
		// Angles past 180 mirror the first half: sin(270) = -sinTable[90]; negative input is first
		// moved up, -90 becoming 270.
		return -sinTable[d - 180];
	}

	public static int cos(int degrees)
	{
		return sin(degrees + 90);
	}

	private Sprite getSprite()
	{
		Sprite[] sprites = GameCanvas.levelSprites;
		if(sprite < 0 || sprites == null || sprite >= sprites.length)
			return null;
		return sprites[sprite];
	}

	private byte[] steps()
	{
		Sprite s = getSprite();
		if(s == null || s.anims == null || anim < 0 || anim >= s.anims.length)
			return null;
		return s.anims[anim];
	}

	/**
	 * Animation a of the sprite, 0 when the sprite lacks it. The same animation still running is
	 * left alone; otherwise it starts from its first step.
	 */
	public void setAnim(int a)
	{
		Sprite s = getSprite();
		if(s == null || s.anims == null || a < 0 || a >= s.anims.length || s.anims[a] == null || s.anims[a].length < 2)
			a = 0;
		// Calling this every frame with the same animation does not restart a running cycle; only
		// a finished one starts over.
		if(a == anim && !isDone())
			return;
		anim = a;
		animStep = 0;
		animTick = 0;
	}

	public void restart()
	{
		animStep = 0;
		animTick = 0;
	}

	/** True once the last step's ticks have run out (or there is nothing to play). */
	public boolean isDone()
	{
		byte[] a = steps();
		if(a == null || a.length < 2)
			return true;
		// Steps are byte pairs: 6 bytes give steps 0 to 2, done once step 2 has run its ticks; a
		// step past the end, as loadState() sets for doors, also counts as done.
		int last = a.length / 2 - 1;
		return animStep > last || animStep == last && animTick >= stepTicks(a, last);
	}

	private static int stepTicks(byte[] a, int step)
	{
		int t = a[step * 2 + 1] & 0xff;
		return t < 1 ? 1 : t;
	}

	/** Keeps animation a going (looped or held at its end). */
	private void play(int a, boolean loop)
	{
		setAnim(a);
		looping = loop;
	}

	/** Starts animation a from its first step, held at its end. */
	private void start(int a)
	{
		setAnim(a);
		restart();
		looping = false;
	}

	private void animate()
	{
		byte[] a = steps();
		if(a == null || a.length < 2)
			return;
		// With tick counts 2 and 3: two frames move to step 1, three more finish it, and a looping
		// animation restarts at step 0 that same frame while a held one stays on its last frame.
		int last = a.length / 2 - 1;
		if(animStep > last)
			animStep = last;
		if(animTick < stepTicks(a, animStep))
			animTick++;
		if(animTick >= stepTicks(a, animStep) && animStep < last)
		{
			animStep++;
			animTick = 0;
		}
		if(looping && isDone())
			restart();
	}

	private int currentFrame()
	{
		byte[] a = steps();
		if(a == null || a.length < 2)
			return 0;
		int step = animStep;
		if(step > a.length / 2 - 1)
			step = a.length / 2 - 1;
		return a[step * 2] & 0xff;
	}

	public void relocate()
	{
		// Adds the camera's negated origin, scales map units to pixels by 5/4 (16 units to 20
		// pixels) and moves down 29 pixels: 80 units right of the view edge lands at x 100.
		screenX = ((cameraActor.x + x) >> 8) * 5 >> 2;
		screenY = 29 + (((cameraActor.y + y) >> 8) * 5 >> 2);
	}

	/**
	 * 4: on screen (with room for the sprite above the feet); otherwise near the view, within
	 * about a screen beyond it.
	 */
	public boolean isActive(int mode)
	{
		if(cameraActor == null)
			return true;
		int sx = ((cameraActor.x + x) >> 8) * 5 >> 2;
		int sy = 29 + (((cameraActor.y + y) >> 8) * 5 >> 2);
		if(mode == 4)
			return sx > -96 && sx < 448 && sy > 19 && sy < 507;
		return sx > -352 && sx < 704 && sy > -329 && sy < 745;
	}

	public void render(Graphics g)
	{
		if((flags & 0x20000000) != 0)
			return;
		Sprite s = getSprite();
		if(s == null || cameraActor == null)
			return;
		// the player blinks while he cannot be hurt
		if(this == playerActor && state != 9 && (stats[4] & 1) != 0)
			return;
		relocate();
		int pal = palette;
		if(puppet)
			pal = sprite == 0 && variant >= 0 && variant <= 8 ? variant : 0;
		// The Sprite is shared, so this actor's palette is set just for its own draw and reset to
		// 0 after.
		s.paletteIndex = pal;
		int mirror = flags & 1;
		if(spriteMode == -1)
		{
			if(spriteId >= 0)
				s.draw(g, spriteId, screenX, screenY, mirror, 0, 0);
			if(spriteAlt >= 0)
				s.draw(g, spriteAlt, screenX, screenY, mirror, 0, 0);
		} else
		{
			s.draw(g, currentFrame(), screenX, screenY, mirror, 0, 0);
		}
		s.paletteIndex = 0;
	}

	/** x, y in 8.8 map units; facing true = left. Resets the player for a (re)start. */
	public void placeAt(int x, int y, boolean facing)
	{
		this.x = x;
		this.y = y;
		vx = 0;
		vy = 0;
		// Flags are replaced outright: only the always-ticks bit and the facing remain, clearing
		// hidden, frozen control and airborne.
		flags = 0x40000000 | (facing ? 1 : 0);
		for(int i = 0; i < stats.length; i++)
			stats[i] = 0;
		if(kind == KIND_PLAYER)
		{
			health = 100;
			stats[5] = 100;
			frozen = false;
			sparkOn = true;
			lastHudSlot = -1;
			comboHits = 0;
			comboTimer = 0;
		}
		state = 1;
		play(0, true);
	}

	public void onEvent(int value)
	{
		if(kind == KIND_DOOR)
		{
			// Nonzero opens a closed door and zero closes an open one; repeating the current state
			// is ignored, so the door animation is not restarted.
			if(value != 0 && state == 0)
			{
				state = 1;
				start(1);
			} else
			if(value == 0 && state != 0)
			{
				state = 0;
				start(0);
			}
		}
	}

	public int[] saveState()
	{
		return new int[]{id, x, y, state, flags, health, anim, animStep, animTick, stats[1]};
	}

	public void loadState(int[] data)
	{
		if(data == null || data.length < 10)
			return;
		x = data[1];
		y = data[2];
		state = data[3];
		flags = data[4];
		health = data[5];
		anim = data[6];
		animStep = data[7];
		animTick = data[8];
		stats[1] = data[9];
		if(kind == KIND_HINT)
			state = 0;
		if(kind == KIND_DOOR)
		{
			// a step past the end shows the last frame, done
			play(state != 0 ? 1 : 0, false);
			animStep = 255;
		}
	}

	/** Solid cells: type 1; outside the map is wall except below it. */
	private static boolean solidCell(int column, int row)
	{
		int t = GameCanvas.getCellType(column, row);
		if(t == -1)
			return row < GameCanvas.mapHeight;
		return t == 1;
	}

	/** Whether a body with its feet at (ux, uy) whole units overlaps a wall or a closed door. */
	private boolean blocked(int ux, int uy)
	{
		// The body covers ux-6 to ux+5 and uy-28 to uy-1, 12 by 28 units above the feet: feet at
		// (40, 64) test column 2 and rows 2 and 3.
		int left = ux - HALF_WIDTH;
		int right = ux + HALF_WIDTH - 1;
		int top = uy - BODY_HEIGHT;
		int bottom = uy - 1;
		for(int row = top >> 4; row <= bottom >> 4; row++)
		{
			for(int column = left >> 4; column <= right >> 4; column++)
			{
				if(solidCell(column, row))
					return true;
			}
		}
		Actor[] list = GameCanvas.actors;
		if(list != null)
		{
			for(int i = 0; i < GameCanvas.actorCount; i++)
			{
				Actor door = list[i];
				if(door != null && door.kind == KIND_DOOR && door.state == 0)
				{
					int dx = door.x >> 8;
					int dy = door.y >> 8;
					// A closed door blocks a box 16 units wide centred on its x and 48 tall above
					// its feet; open doors are passed through.
					if(right >= dx - 8 && left < dx + 8 && bottom >= dy - 48 && top < dy)
						return true;
				}
			}
		}
		return false;
	}

	/** Moves by d (8.8) along one axis; false when a wall stopped it. */
	private boolean move(int d, boolean horizontal)
	{
		if(d == 0)
			return true;
		if(horizontal ? !blocked(x + d >> 8, y >> 8) : !blocked(x >> 8, y + d >> 8))
		{
			if(horizontal)
				x += d;
			else
				y += d;
			return true;
		}
		// unit by unit up to the wall
		int left = d;
		// Example: vx 1024 toward a wall 2 units away fails as one step, then two 256 steps go
		// through and the third is blocked; false comes back with the body against the wall, and
		// tickBody zeroes the speed.
		while(left != 0)
		{
			int step = left > 256 ? 256 : left < -256 ? -256 : left;
			if(horizontal ? blocked(x + step >> 8, y >> 8) : blocked(x >> 8, y + step >> 8))
				return false;
			if(horizontal)
				x += step;
			else
				y += step;
			left -= step;
		}
		return true;
	}

	private boolean onGround()
	{
		return blocked(x >> 8, (y >> 8) + 1);
	}

	/** Floor under the point one step ahead of the body in the facing direction. */
	private boolean groundAhead(int direction)
	{
		// Looks 8 units past the body edge in the cell row holding unit y, which is the floor tile
		// when the feet rest on a tile top; enemies use it to stop at ledges.
		int ahead = (x >> 8) + direction * (HALF_WIDTH + 2);
		return solidCell(ahead >> 4, (y >> 8) >> 4);
	}

	/** Whether the player's body overlaps a box w wide, centred on x, from y - h up to y. */
	private boolean playerInBox(int w, int h)
	{
		Actor p = playerActor;
		if(p == null || p.state == 9 || p.health <= 0 || (p.flags & 0x20000000) != 0)
			return false;
		int px = p.x >> 8;
		int py = p.y >> 8;
		int zx = x >> 8;
		int zy = y >> 8;
		// Edges are strict: for w = 16 at zone x 100 the player's x must lie strictly between 86
		// and 114, his feet below the box top and his head above the zone's y.
		return px + HALF_WIDTH > zx - (w >> 1) && px - HALF_WIDTH < zx + (w >> 1) && py > zy - h && py - BODY_HEIGHT < zy;
	}

	private int facing()
	{
		return (flags & 1) != 0 ? -1 : 1;
	}

	private void face(int direction)
	{
		if(direction < 0)
			flags |= 1;
		else
		if(direction > 0)
			flags &= ~1;
	}

	/** Decisions and contacts, once a frame before drawing. */
	public void advance()
	{
		switch(kind)
		{
			case KIND_PLAYER:
				advancePlayer();
				return;

			case KIND_ENEMY:
				advanceEnemy();
				return;

			case KIND_HINT:
				{
					// Edge-triggered: showHint() once on entering, clearHint() once on leaving;
					// turning hints off counts as leaving.
					boolean inside = GameCanvas.hintsOn && playerInBox(boxW, boxH);
					if(inside && state == 0)
					{
						state = 1;
						GameCanvas.showHint(params[0]);
					} else
					if(!inside && state != 0)
					{
						state = 0;
						GameCanvas.clearHint();
					}
					return;
				}

			case KIND_CHECKPOINT:
			case KIND_EVENT:
				if(state == 0 && playerInBox(boxW, boxH))
				{
					// used before the checkpoint saves it, so it is saved used
					state = 1;
					if(kind == KIND_EVENT)
						GameCanvas.handleEvent(params[0], params[1]);
					else
						GameCanvas.setCheckpoint(x >> 8, y >> 8, params[0] != 0, params[3]);
				}
				return;

			case KIND_PICKUP:
				if(playerInBox(16, 16))
				{
					GameCanvas.removeActor(this);
					GameCanvas.collectPickup(params[0]);
				}
				return;

			case KIND_EXIT:
				if(state == 0 && playerInBox(16, 32))
				{
					// In timed mode the exit actor is removed without raising the event; otherwise
					// it raises handleEvent once and stays used.
					if(GameCanvas.timedMode)
					{
						GameCanvas.removeActor(this);
					} else
					{
						state = 1;
						GameCanvas.handleEvent(255, 0);
					}
				}
				return;

			default:
				return;
		}
	}

	/** Movement and animation, once a frame after drawing. */
	public void tick()
	{
		if((kind == KIND_PLAYER || kind == KIND_ENEMY) && !puppet)
			tickBody();
		animate();
	}

	private void advancePlayer()
	{
		sparkOn = stats[5] >= FREEZE_COST;
		// the HUD slots clear after a pause in landed hits
		if(comboTimer > 0 && --comboTimer == 0)
			lastHudSlot = -1;
		if(state == 9)
			return;
		// health taken by an event kills as a blow does
		if(health <= 0)
		{
			die();
			return;
		}
		// states left by scenes that this player does not know
		if(state < 1 || state > 5)
		{
			state = 1;
			flags &= ~0x80000;
		}
		boolean control = (flags & 0x20800000) == 0;
		// Key bit 0x80000 toggles the freeze; starting needs FREEZE_COST energy and sets
		// letterboxMode to 1.
		if(control && (GameCanvas.keysPressed & 0x80000) != 0)
		{
			if(frozen)
				stopFreeze();
			else
			if(stats[5] >= FREEZE_COST)
			{
				frozen = true;
				GameCanvas.letterboxMode = 1;
				GameCanvas.playSound(14);
			}
		}
		// Drained after the toggle, so the starting frame already costs 1; energy 20 gives 20
		// frozen frames.
		if(frozen && (stats[5] -= FREEZE_DRAIN) <= 0)
		{
			stats[5] = 0;
			stopFreeze();
		}
		if(!control)
		{
			if(state == 1)
			{
				vx = 0;
				play(0, true);
			}
			return;
		}
		// The strike timer is set to 6 and tickBody counts it down after each advance, so advance
		// sees 5, then 4, and the hit lands once per strike.
		if(state == 3 && stats[1] == 4)
			strikeHit();
		if(state >= 3)
			return;
		int keys = GameCanvas.keysDown;
		boolean left = (keys & 0x1010) != 0;
		boolean right = (keys & 0x2040) != 0;
		int tap = GameCanvas.tapState;
		// Roll taps are consumed every frame, even in the air, so a tap cannot wait for a later
		// landing.
		if(tap == 4 || tap == 6)
			GameCanvas.tapState = 0;
		if(state == 1)
		{
			if(tap == 4 || tap == 6)
			{
				face(tap == 4 ? -1 : 1);
				state = 4;
				stats[1] = ROLL_FRAMES;
				vx = facing() * ROLL_SPEED;
				start(6);
				return;
			}
			if((GameCanvas.keysPressed & 0x4020) != 0)
			{
				state = 3;
				stats[1] = 6;
				vx = 0;
				start(4);
				GameCanvas.playSound(8);
				return;
			}
			if((keys & 0x404) != 0)
			{
				// a jump keeps the walking speed it started with
				state = 2;
				vy = -JUMP_SPEED;
				flags |= 0x20000;
				start(2);
				GameCanvas.playSound(11);
				return;
			}
		}
		// walking on the ground, steering in the air (with no key a jump keeps its speed)
		if(left || right)
		{
			face(left ? -1 : 1);
			vx = facing() * WALK_SPEED;
		} else
		if(state == 1)
		{
			vx = 0;
		}
		if(state == 1)
			play(vx != 0 ? 1 : 0, true);
	}

	private static void stopFreeze()
	{
		frozen = false;
		if(GameCanvas.letterboxMode != 0)
			GameCanvas.letterboxMode = 3;
	}

	/** Whether target's feet are within reach in front of this actor, at about the same height. */
	private boolean inFront(Actor target, int reach)
	{
		// Distance runs along the facing: facing left, a target 10 units to the left gives dx 10.
		// Hits reach from 4 units behind to reach + 6 ahead, within 28 units up or down.
		int dx = ((target.x - x) >> 8) * facing();
		int dy = (target.y - y) >> 8;
		return dx >= -4 && dx <= reach + HALF_WIDTH && dy > -BODY_HEIGHT && dy < BODY_HEIGHT;
	}

	/** The player's strike lands on every enemy in reach; each landed strike fills a HUD slot. */
	private void strikeHit()
	{
		boolean landed = false;
		for(int i = GameCanvas.enemyCount - 1; i >= 0; i--)
		{
			Actor enemy = GameCanvas.enemyActors[i];
			if(enemy != null && enemy.state != 9 && enemy.stats[0] == 0 && inFront(enemy, STRIKE_REACH))
			{
				if(!landed)
				{
					landed = true;
					// slot n is filled (2) and the next one waits (1); a fourth hit starts over
					if(lastHudSlot < 0 || comboHits >= 3)
						comboHits = 0;
					hudStates[comboHits++] = 2;
					if(comboHits < 3)
						hudStates[comboHits] = 1;
					lastHudSlot = comboHits < 3 ? comboHits : 2;
					comboTimer = COMBO_PAUSE;
				}
				// comboHits is read after the update, so every enemy caught by the third strike
				// takes 20.
				enemy.takeHit(comboHits == 3 ? 2 * STRIKE_DAMAGE : STRIKE_DAMAGE, facing());
			}
		}
	}

	/**
	 * A strike from an attacker facing direction. The player is safe while rolling, dying, just
	 * hurt or standing in for a scene.
	 */
	private void takeHit(int damage, int direction)
	{
		boolean player = kind == KIND_PLAYER;
		if(state == 9 || stats[0] != 0 || player && (state == 4 || stats[4] > 0 || (flags & 0x20000000) != 0))
			return;
		health -= damage;
		stats[0] = 1;
		face(-direction);
		vx = direction * KNOCKBACK;
		if(player)
		{
			flags |= 0x100000;
			stats[4] = 14;
			lastHudSlot = -1;
			GameCanvas.startShake(4);
			GameCanvas.playSound(10);
		}
		if(health > 0)
		{
			state = 5;
			stats[1] = 5;
			start(5);
			if(!player)
				GameCanvas.playSound(9);
			return;
		}
		die();
		if(!player)
		{
			// beaten: a bonus, energy for the player, and gone once the dying animation is over
			stats[1] = 10;
			GameCanvas.playSound(12);
			GameCanvas.bonusCount++;
			playerActor.stats[5] = Math.min(100, playerActor.stats[5] + BEAT_ENERGY);
		}
	}

	private void die()
	{
		health = 0;
		state = 9;
		stats[4] = 0;
		start(7);
		if(frozen && kind == KIND_PLAYER)
			stopFreeze();
	}

	private void advanceEnemy()
	{
		if(frozen)
			return;
		if(state == 9)
		{
			if(isDone() && stats[1] == 0)
				GameCanvas.removeActor(this);
			return;
		}
		// Enemy strikes start at 8, so the blow lands on the fourth advance after, if the player
		// is in reach and in front.
		if(state == 3 && stats[1] == 4 && inFront(playerActor, ENEMY_REACH))
			playerActor.takeHit(ENEMY_DAMAGE, facing());
		if(state == 3 || state == 5 || (flags & 0x20000) != 0)
			return;
		Actor p = playerActor;
		int dx = (p.x - x) >> 8;
		int dy = (p.y - y) >> 8;
		// it goes for the player when he is in sight on its floor
		if((flags & 0x20800000) != 0 || p.state == 9 || (p.flags & 0x20000000) != 0 || Math.abs(dx) >= ENEMY_SIGHT || Math.abs(dy) >= 24)
		{
			stand();
			return;
		}
		face(dx);
		// Strikes need the player within 20 units and the cooldown stats[2] at 0, which tickBody
		// sets to 10 when a strike ends; in reach during cooldown it stands facing him.
		if(Math.abs(dx) <= ENEMY_REACH && stats[2] == 0)
		{
			state = 3;
			stats[1] = 8;
			vx = 0;
			start(4);
			GameCanvas.playSound(8);
		} else
		if(Math.abs(dx) > ENEMY_REACH && groundAhead(facing()))
		{
			state = 1;
			vx = facing() * ENEMY_SPEED;
			play(1, true);
		} else
		{
			stand();
		}
	}

	private void stand()
	{
		state = 1;
		vx = 0;
		play(0, true);
	}

	private void tickBody()
	{
		// timers: 1 the state, 2 the enemy's strike cooldown, 4 the player's safe frames
		for(int i = 1; i <= 4; i++)
		{
			if(stats[i] > 0)
				stats[i]--;
		}
		// Timed states end in the same frame their timer reaches 0; an enemy's finished strike
		// starts its 10 frame cooldown.
		if(stats[1] == 0 && (state == 3 || state == 4 || state == 5))
		{
			if(state == 3 && kind == KIND_ENEMY)
				stats[2] = 10;
			stand();
		}
		if(state == 9 && (flags & 0x20000) == 0)
			vx = vx * 3 / 4;
		// a scene holds the player where he stands
		if((flags & 0x20800000) != 0 && kind == KIND_PLAYER)
			vx = 0;
		// Gravity applies on the ground too; the downward move is then blocked and vy reset to 0,
		// keeping standing bodies settled.
		vy += GRAVITY;
		if(vy > MAX_FALL)
			vy = MAX_FALL;
		if(!move(vx, true))
			vx = 0;
		if(!move(vy, false))
			vy = 0;
		boolean ground = onGround();
		if(ground)
		{
			flags &= ~0x20000;
			if(state == 2 && vy >= 0)
			{
				state = 1;
				if(kind == KIND_PLAYER && (GameCanvas.keysDown & 0x3050) == 0)
					vx = 0;
				play(0, true);
			}
		} else
		{
			flags |= 0x20000;
			if(state == 1 || state == 4)
				state = 2;
			if(state == 2)
				play(vy < 0 ? 2 : 3, false);
		}
		// below the map: the player dies, an enemy is gone
		if((y >> 8) > GameCanvas.mapHeight * 16 + 48)
		{
			vy = 0;
			// Pinned 48 units below the bottom row; the state check makes die() run only once.
			y = GameCanvas.mapHeight * 16 + 48 << 8;
			if(kind != KIND_PLAYER)
				GameCanvas.removeActor(this);
			else
			if(state != 9)
				die();
		}
	}
}
