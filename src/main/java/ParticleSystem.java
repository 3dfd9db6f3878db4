/*
 * Runs a pool of up to 30 reusable particles for one visual effect at a time, chosen by
 * effectType. init places and launches particles for a type, update advances them by a fixed time
 * step per type, and render draws each live particle through AnimatedSprite. Positions and
 * velocities are fixed-point with 10 fractional bits, so pixel values are shifted left by 10 on
 * the way in and right by 10 when drawn or compared with pixel coordinates. A caller sets the
 * public fields some types need (owner, targetX/targetY, spreadX/spreadY, baseLife, textureId,
 * particleCount), calls init, then start, then update and render each frame. stop ends an effect
 * either at once or in two phases: particles first stop respawning and play out, and the effect
 * halts on the next stop.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ParticleSystem {
    /**
     * Fixed pool of 30 states allocated once; each type uses only the first particleCount entries,
     * and the counts that could outgrow the pool (types 7 and 10) are capped at length - 1.
     */
    private MotionState[] particles;
    public int effectType;
    /**
     * Time accumulated by update in each type's own step units; compared with timeLimit to stop an
     * effect, and reset to 0 by type 3 each time a new ring spawns.
     */
    private int frameTicks = 0;
    /**
     * -1 means no limit; otherwise update calls stop once frameTicks passes it, except type 3,
     * which spawns another ring instead.
     */
    private int timeLimit = 0;
    /**
     * Countdown used only by type 10 to add one more particle over time.
     */
    private int spawnTimer;
    private int originX;
    private int originY;
    public int targetX;
    public int targetY;
    /**
     * Fixed-point emitter point that type 10 moves from the origin toward the target each tick.
     */
    private int driftX;
    private int driftY;
    /**
     * Type 10's direction in velocity units, stored as (target - origin) turned a quarter turn;
     * stepSpawner turns it back when moving the drift point.
     */
    private int velocityX;
    private int velocityY;
    /**
     * Set by the first stop for two-phase types; update keeps running so live particles play out,
     * but they are not relaunched.
     */
    private boolean finishing;
    /**
     * When true, update and render do nothing; start clears it.
     */
    public boolean halted = false;
    public boolean active;
    public boolean repeating;
    public int speed;
    public int particleCount;
    /**
     * Type 11 keeps its variant here so stepBounce relaunches with the same choice (-1 means
     * random); type 10 keeps a palette index from AnimatedSprite.findPaletteIndex.
     */
    private int palette;
    public int spreadX;
    public int spreadY;
    public Actor owner;
    /**
     * Divisor for frame progress in most update paths (frame = baseFrame + age / (life /
     * frameCount)), so life must be at least frameCount for that inner quotient to be nonzero.
     */
    public int frameCount;
    public int textureId;
    /**
     * Full frame count for types 2, 3 and 5; render uses it as the upper frame bound for type 2.
     */
    private int animLength;
    /**
     * Type 2 only: how many frames past baseFrame render still draws.
     */
    private int visibleFrames;
    /**
     * Mean life for types 6 and 13; each launch varies it by up to 100 either way.
     */
    public int baseLife;
    /**
     * Applied to vx through Point.mix each tick by types 5, 8 and 10; types 5 and 8 set it to 900.
     */
    private int damping;

    static {
        int[] values = {
            0, 0, 0, 177, 249, 255, 180, 251, 173, 255, 212, 183, 240, 178, 255, 251, 173, 188, 252, 253, 155
        };
    }

    /**
     * Allocates all 30 particle states once; init and the launch methods only overwrite their
     * fields, so no allocation happens per effect.
     */
    public ParticleSystem() {
        particles = new MotionState[30];
        for (int i = 0; i < 30; i++) {
            particles[i] = new MotionState();
        }
    }

    /**
     * Configures the effect for type: sets effectType, origin, counts and textures, clears the
     * pool with resetParticles and launches the first particles. Type 9 and unknown values only
     * set effectType. The effect does not run until start is called, since update and render check
     * active or finishing.
     */
    public final void init(int x, int y, int variant, int type, Image image) {
        effectType = type;
        switch (type) {
        	case 0:
                speed = 20;
                particleCount = 15;
                originX = x;
                originY = y;
                textureId = 10240;
                frameCount = AnimatedSprite.getFrameCount(textureId) - 1;
                resetParticles();
                // A variant of -1 gives each particle its own palette id from 6 to 11; any other
                // value is shared by all.
                if (variant == -1) {
                    for (int i = particleCount - 1; i >= 0; i--) {
                        launchParticle(particles[i], World.random.nextInt(6) + 6, 0);
                    }
                } else {
                    for (int i = particleCount - 1; i >= 0; i--) {
                        launchParticle(particles[i], variant, 0);
                    }
                }
                return;
            case 11:
            	// Type 11 sends particles round the edge of a spreadX by spreadY rectangle at the
            	// origin; both spreads must be positive before this call, because launchEdge
            	// passes them to Random.nextInt.
            	particleCount = 20;
                originX = x;
                originY = y;
                textureId = 10240;
                frameCount = AnimatedSprite.getFrameCount(textureId) - 1;
                speed = 40;
                palette = variant;
                resetParticles();
                if (variant == -1) {
                    for (int i = particleCount - 1; i >= 0; i--) {
                        launchEdge(particles[i], World.random.nextInt(6) + 6, 0);
                    }
                } else {
                    for (int i = particleCount - 1; i >= 0; i--) {
                        launchEdge(particles[i], variant, 0);
                    }
                }
                return;
            case 1:
            	particleCount = 15;
                originX = x;
                originY = y;
                textureId = 10240;
                // Here frameCount is the full count, unlike type 0, so update for type 1 clamps
                // the frame to frameCount - 1 instead.
                frameCount = AnimatedSprite.getFrameCount(textureId);
                resetParticles();
                if (variant == -1) {
                    for (int i = particleCount - 1; i >= 0; i--) {
                        launchSpark(particles[i], World.random.nextInt(6) + 6, 0);
                    }
                } else {
                    for (int i = particleCount - 1; i >= 0; i--) {
                        launchSpark(particles[i], variant, 0);
                    }
                }
                return;
            case 2:
            	this.speed = 15;
                // owner is read here before the null check below, so this type needs
                // owner set; the count is at least 5.
                particleCount = owner.stats[35]/World.tileSize;
                // For example stats[35] = 64 with a tileSize of 16 gives 4, which is raised to 5;
                // no upper cap is applied, so the quotient must stay within the 30-slot pool.
                if(particleCount <5)
                    particleCount = 5;
                // textureId and frameCount are not set here; they must already name a sprite with
                // at least one frame, for instance through selectTexture, since launchAtSprite
                // picks a frame with Random.nextInt(frameCount).
                resetParticles();
                originX = x;
                originY = y;
                if (owner != null) {
                    for (int i = particleCount - 1; i >= 0; i--) {
                        launchAtSprite(particles[i], 0, World.random.nextInt(frameCount), textureId);
                    }
                }
                return;
            case 12:
            	this.resetAt(x, y);
            	return;
            case 13:
            	// Type 13 keeps the caller's particleCount, textureId, frameCount and baseLife;
            	// see resetRain.
            	this.resetRain(x, y);
            	return;
            case 5:
            	this.particleCount = 10;
            	this.speed = 30;
            	this.originX = x;
            	this.originY = y;
    			this.textureId = 1041;
    			// Type 5 keeps its frame count in animLength, and its update never changes frames,
    			// so each particle keeps the random frame chosen below.
    			this.animLength = AnimatedSprite.getFrameCount(1041) - 1;
    			this.resetParticles();
    			for (int i = 0; i < this.particleCount; i++)
    			{
    				int turn = Point.halfTurn;
    				this.particles[i].age = 0;
    				// baseFrame is reused as this particle's floor offset below originY, half a
    				// tile minus 0 to 5 pixels; update bounces the particle when it passes originY
    				// + baseFrame.
    				this.particles[i].baseFrame = (World.tileSize >> 1) + World.randomRange(-5, 0);
    				this.particles[i].limitY = 5;
    				// The shift binds looser than +, so this is (originX + offset) << 10, a
    				// fixed-point position.
    				this.particles[i].x = this.originX + World.randomRange(-20, 20) << 10;
    				this.particles[i].y = this.originY + World.randomRange(10, 20) << 10;
    				int theta = (turn * 2) + Point.mix(turn / 2, World.random.nextInt());
    				// magnitude runs from -10 to 50, so some particles start in the opposite
    				// direction.
    				int magnitude = 20 + World.randomRange(-30, 30);
    				this.particles[i].vx = magnitude * Point.cosUnit(theta);
    				this.particles[i].vy = magnitude * Point.sinUnit(theta);
    				// nextInt() % 500 can be negative, so lives run from 1001 to 1999.
    				this.particles[i].life = 1500 + World.random.nextInt() % 500;
    				this.particles[i].frame = World.random.nextInt(this.animLength);
    				this.particles[i].paletteIndex = 0;
    				this.particles[i].alive = true;
    				this.particles[i].textureId = this.textureId;
    			}
    			this.frameTicks = 0;
    			this.damping = 900;
    			return;
            case 6:
            	this.speed = 30;
    			this.originX = x;
    			this.originY = y;
    			this.resetParticles();
    			for (int i = 0; i < this.particleCount; i++)
    				this.launchRandom(this.particles[i]);
    			this.frameTicks = 0;
    			return;
            case 4:
            	this.particleCount = 30;
    			this.speed = 30;
    			this.originX = x;
    			this.originY = y;
    			this.textureId = 1045;
    			this.frameCount = AnimatedSprite.getFrameCount(1045);
    			this.resetParticles();
    			// Launches a ring of 15 at 24-degree steps (360 / 15): with startAngle 10 the
    			// angles run 10, 34, ..., 346, then 370 reaches startAngle + 360 and the loop
    			// ends, leaving the other 15 slots dead.
    			int startAngle = World.random.nextInt(100);
    			int angle = startAngle;
    			for (int i = this.particleCount - 1; i >= 0; i--)
    			{
    				if (this.particles[i].alive)
    					continue;
    				this.particles[i].x = this.originX << 10;
    				this.particles[i].y = this.originY << 10;
    				this.particles[i].vx = this.speed * Point.cosDeg(angle);
    				this.particles[i].vy = this.speed * Point.sinDeg(angle);
    				this.particles[i].life = 1500;
    				this.particles[i].alive = true;
    				this.particles[i].age = 0;
    				this.particles[i].frame = 0;
    				this.particles[i].baseFrame = 0;
    				this.particles[i].paletteIndex = 0;
    				this.particles[i].textureId = this.textureId;
    				angle += 360 / 15; 
    				if (angle >= startAngle + 360)
    					break;
    			}
    			this.frameTicks = 0;
    			return;
            case 3:
            	this.particleCount = 30;
    			this.speed = 30;
    			this.originX = x;
    			this.originY = y;
    			this.textureId = 1049;
    			// Only the first ring comes from here; update adds one every timeLimit units.
    			this.animLength = AnimatedSprite.getFrameCount(1049);
    			this.resetParticles();
    			this.spawnRing();
    			this.frameTicks = 0;
    			return;
            case 7:
            	// Type 7 tiles sprite 1043 in a grid from (x, y) to the screen edge, with two
            	// extra columns and one extra row.
            	int w = AnimatedSprite.getFrameWidth(1043, 0);
    			int h = AnimatedSprite.getFrameHeight(1043, 0);
    			int cols = (Screen.width - x) / w + 2;
    			int rows = (Screen.height - y) / h + 1;
    			// Screens wider than 480 are treated as 480 by 800 for the grid size.
    			if (Screen.width > 480)
    			{
    				cols = (480 - x) / w + 2;
    				rows = (800 - y) / h + 1;
    			}
    			// Grids larger than the pool are cut to 29 tiles, filled row by row: a 240 by 320
    			// screen with 32-pixel tiles and x = y = 0 gives 9 columns and 11 rows, 99 tiles,
    			// so only 29 are used.
    			particleCount = rows * cols;
    			if (particleCount >= particles.length)
    				particleCount = particles.length - 1;
    			speed = 120;
    			originX = x;
    			originY = y;
    			textureId = 1043;
    			frameCount = AnimatedSprite.getFrameCount(textureId);
    			resetParticles();
    			int idx = 0;
    			for (int r = 0; r < rows; r++)
    			{
    				int yPos = r * h;
    				for (int c = 0; c < cols && idx < particleCount; c++)
    				{
    					particles[idx].x = originX << 10;
    					particles[idx].y = (originY << 10);
    					// Drops any fractional bits; the value is already whole pixels here, so it
    					// is unchanged.
    					particles[idx].y = (particles[idx].y>>10)<<10;
    					particles[idx].alive = true;
    					particles[idx].frame = 0;
    					particles[idx].age = 0;
    					particles[idx].textureId = textureId;
    					particles[idx].x += (w*c)<< 10;
    					particles[idx].y += (yPos << 10);
    					idx++;
    				}
    			}
    			// From here originY is fixed-point; type 7's update moves it, not the tiles, and
    			// uses it to pick an actor row.
    			originY = originY<<10;
    			// Scales speed by Point.sinDeg(90) so it is in the same units as the velocities
    			// built from sinDeg and cosDeg elsewhere.
    			speed*= Point.sinDeg(90);
    			frameTicks = 0;
    			return;
    		case 8:
    			this.particleCount = 15;
    			this.speed = 30;
    			this.originX = x;
    			this.originY = y;
    			this.textureId = 1044;
    			this.frameCount = AnimatedSprite.getFrameCount(1044) - 1;
    			this.resetParticles();
    			// Slot 0 is the trail particle and every other slot a burst; stepGravity tells
    			// them apart by textureId 1037.
    			this.launchTrail(this.particles[0]);
    			for (int i = 1; i < this.particleCount; i++)
    				this.launchBurst(this.particles[i]);
    			this.frameTicks = 0;
    			this.damping = 900;
    			return;
            case 10:
            	particleCount = 10;
            	speed = 200;
            	originX = x;
            	originY = y;
            	driftX = originX;
            	driftY = originY;
            	driftX = driftX<<10;
            	driftY = driftY<<10;
            	textureId = 29696;
            	frameCount = AnimatedSprite.getFrameCount(textureId) - 1;
            	spawnTimer = 0;
            	// targetX and targetY must be set before init. The stored vector is (dy, -dx), the
            	// origin-to-target offset turned a quarter turn.
            	velocityX = (targetY - originY);
            	velocityY = originX - targetX;
            	// The squared length shifted left by 10 fits an int only while the origin-target
            	// distance is under about 1448 pixels; d falls back to 1 when origin and target
            	// coincide so the divisions below do not divide by zero.
            	int d = Point.sqrt((velocityX * velocityX + velocityY * velocityY)<<10);
            	if (d == 0)
            		d = 1;
            	velocityX = Point.scaledDivide(velocityX<<10, d);
            	velocityY = Point.scaledDivide(velocityY<<10, d);
            	velocityX = (speed * velocityX);
            	velocityY = (speed * velocityY);
            	// The variant is turned into a palette index once here and shared by every
            	// particle through launchFalling.
            	palette = AnimatedSprite.findPaletteIndex(textureId>>10, variant);
            	resetParticles();
            	for (int i = 0; i < particleCount; i++)
            		launchFalling(particles[i],originX,originY);
            	frameTicks = 0;
            	return;
            case 9: default:
        }
    }

    /**
     * Advances the current effect by one tick. Each type's step is added to frameTicks and to
     * every particle's age, and positions move by (multiplier × velocity) >> 10, with a multiplier
     * near the step (102 for 100, 71 for 70, 81 for 80). It runs while active or finishing, so
     * two-phase types keep animating after the first stop.
     */
    public final void update() {
        if (!active && !finishing)
        {
        	return;
        }
        switch (effectType) {
            case 0:
            	if (halted)
            		return;
            	frameTicks += 20;
            	// For type 0, stop halts at once, though this tick's movement still runs.
            	if (frameTicks > timeLimit && timeLimit != -1)
            	{
            		stop();
            	}
            	for(int i = 0; i < particleCount; i++)
            	{
            		MotionState p = particles[i];
            		p.age += 20;
            		// Type 0 never marks particles dead: each one that outlives its life is
            		// relaunched from the origin, so the effect lasts until stop.
            		if (p.alive && p.age > p.life)
            		{
            			// The paletteIndex stored by the last launch is passed back as the palette
            			// id; when it is -1 the relaunch also starts on a random frame from 6 to
            			// 11.
            			if (p.paletteIndex == -1)
                        {
                            launchParticle(p, p.paletteIndex, World.random.nextInt(6) + 6);
                        } else
                        {
                            launchParticle(p, p.paletteIndex, 0);
                        }
            		}
            		if (p.alive)
            		{
            			p.x += (int)((20L * p.vx) >> 10);
                        p.y += (int)((20L * p.vy) >> 10);
                        // Frames advance evenly over life: with life 1400 and frameCount 7 the
                        // frame steps every 200 units, reaching baseFrame + 7 at age 1400.
                        p.frame = p.baseFrame + (p.age / (p.life / frameCount));
            		}
            	}
            	return;
            	
            case 11:
            	 stepBounce(40);
            	 return;
            case 1:
            	if (halted)
        			return;
        		frameTicks += 120;
        		if (frameTicks > timeLimit && timeLimit != -1)
        			stop();
        		int c = 0;
        		for (int i = 0; i < this.particleCount; i++)
        		{
        			MotionState p = this.particles[i];
        			p.age += 120;
        			if (p.alive && p.age > p.life)
        				p.alive = false;
        			if (p.alive)
        			{
        				// Speed fades linearly with remaining life: with life 1500 and age 120, k
        				// is 1380 × 1024 / 10000 = 141, so the step moves 141/1024 of the
        				// velocity, falling to 0 at expiry.
        				long k = ((p.life - p.age) << 10) / 10000;
        				p.x += (int) ((k * p.vx) >> 10);
        				p.y += (int) ((k * p.vy) >> 10);
        				p.frame = p.baseFrame + (p.age / (p.life / frameCount));
        				if (p.frame >= frameCount)
        					p.frame = frameCount - 1;
        				c++;
        			}
        		}
        		if (c == 0)
        			stop();
            	return;
            case 2:
            	if (halted)
            		return;
            	c = 0;
            	frameTicks += 100;
            	if (frameTicks > timeLimit && timeLimit != -1)
            	    stop();
            	for (int i = 0; i < particleCount; i++)
            	{
            		MotionState p = particles[i];
            		p.age += 100;
            		if (p.alive && p.age > p.life)
            		{
            			// Until the first stop, expired particles respawn at another spawn point
            			// on a random frame; once finishing they die, and the second stop comes
            			// when none remain.
            			if (!finishing)
            			{
            				launchAtSprite(p, p.paletteIndex, World.random.nextInt(frameCount), textureId);
            			}
            			else
            				p.alive = false;
            		}
            		if (p.alive)
            		{
            			p.x += (int)((102L * p.vx) >> 10);
                        p.y += (int)((102L * p.vy) >> 10);
                        p.frame = p.baseFrame + (p.age / (p.life / frameCount));
                        c++;
            		}
            	}
            	if (finishing && c == 0)
            	{
            		stop();
            	}
            	return;
            case 3:
            	if(halted)
            		return;
            	c = 0;
            	frameTicks += 70;
            	// While not finishing, a new ring goes into the dead slots every timeLimit units
            	// and frameTicks restarts; with timeLimit -1 only the ring from init appears.
            	if (!finishing && frameTicks > timeLimit && timeLimit != -1)
            	{
            		spawnRing();
            		frameTicks = 0;
            	}
            	for (int i = 0; i < particleCount; i++)
            	{
            		MotionState p = particles[i];
            		p.age += 70;
            		if (p.alive && p.age > p.life)
            			p.alive = false;
            			// This block runs for every particle, whatever the indentation suggests;
            			// the if above only marks expiry.
            			if (p.alive)
            			{
            				p.x += (int)((71L * p.vx) >> 10);
                            p.y += (int)((71L * p.vy) >> 10);
                            p.frame = p.baseFrame + (p.age / (p.life / animLength));
                            c++;
            			}
            	}
            	if (finishing && c == 0)
            	    stop();
            	return;
            case 4:
            	 if (halted)
            		 return;
            	 c = 0;
            	 frameTicks += 70;
            	 // Type 4 checks no time limit; the burst ends when all 15 ring particles pass
            	 // their life of 1500.
            	 for (int i = 0; i < particleCount; i++)
            	 {
            		 MotionState p = particles[i];
            		 p.age += 70;
            		 if (p.alive && p.age > p.life)
            			 p.alive = false;
            		 if (p.alive)
            		 {
            			 p.x += (int)((71L * p.vx) >> 10);
                         p.y += (int)((71L * p.vy) >> 10);
                         p.frame = p.baseFrame + (p.age / (p.life / frameCount));
                         c++;
            		 }
            	 }
            	 if (c == 0)
            		 stop();
            	 return;
            case 5:
            	if (halted)
            		 return;
            	 c = 0;
            	 frameTicks += 80;
            	 for (int i = 0; i < particleCount; i++)
            	 {
            		 MotionState p = particles[i];
            		 p.age += 80;
            		 if (p.alive && p.age > p.life)
            			 p.alive = false;
            		 
            		 if (p.alive)
            		 {
            			 // Bounce: once below the floor originY + baseFrame and still falling,
            			 // vertical speed reverses at half size and horizontal speed halves.
            			 if (p.y > (originY + p.baseFrame)<<10 && p.vy > 0)
            			 {
            				 p.vy = -(p.vy >> 1);
            				 p.vx = p.vx >> 1;
            			 }
            			 // Horizontal speed passes through Point.mix with damping, then gravity
            			 // adds 8192 to vertical speed each tick.
            			 p.vx = Point.mix(p.vx, damping);
            			 p.vy = (p.vy + 8192);
            			 p.x += (int)((81L * p.vx) >> 10);
                         p.y += (int)((81L * p.vy) >> 10);
                         c++;
            		 }
            	 }
            	 if (c == 0)
            		 stop();
            	 return;
            case 6:
            	if (halted)
            		return;
            	c = 0;
            	frameTicks += 40;
            	if (frameTicks > timeLimit && timeLimit != -1)
            		stop();
            	for (int i = 0; i < particleCount; i++)
            	{
            		MotionState p = particles[i];
            		p.age += 40;
            		if (p.alive && p.age > p.life)
            		{
            			// Only texture 1036 respawns while running; any other texture plays its
            			// particles once, and the effect stops when all are dead.
            			if (!finishing && textureId == 1036)
            				launchRandom(p);
            			else
            			     p.alive = false;
            		}
            		if (p.alive)
            		{
            			p.x += (int)((40L * p.vx) >> 10);
                        p.y += (int)((40L * p.vy) >> 10);
                        p.frame = p.baseFrame + (p.age / (p.life / frameCount));
                        c++;
            		}
            	}
            	if (c == 0)
            		stop();
            	return;
            case 7:
            	if (halted)
            		return;
            	frameTicks += 80;
            	if (frameTicks > timeLimit && timeLimit != -1)
            	    stop();
            	// Type 7 moves only originY downward at speed; the tiles stay put and only cycle
            	// frames.
            	originY += (int)((81L * speed) >> 10);
            	for (int i = 0; i < particleCount; i++)
            	{
            		MotionState p = particles[i];
            		p.age += 80;
            		// age / 80 reaches 2 on the second 80-unit tick, so each tile advances one
            		// frame every two ticks, wrapping at frameCount.
            		if (p.alive && (p.age / 80) == 2)
            		{
            			p.frame ++;
            			p.age = 0;
            			if (p.frame >= frameCount)
            				p.frame = 0;
            		}
            	}
            	int row;
            	// Converts originY into a grid row below World.mapInfo.top and marks each living
            	// actor in that row as drifting; positions above the top or past actorGrid are
            	// skipped.
            	if (originY >> 10 > World.mapInfo.top && ((row = ((originY >> 10) - World.mapInfo.top) / World.tileSize)< World.actorGrid.length))
            	{
            		for (int i = World.actorGrid[row].length-1; i >= 0; --i)
            		{
            			Actor actor;
            			if((actor = World.actorGrid[row][i]) != null && !actor.isDead())
            			        actor.setDrifting(true);
            		}
            	}
            	
            	return;
            case 8:
            	stepGravity(40);
            	return;
            case 10:
               stepSpawner(80);
           	   return;
           case 12:
       		 stepFade(40);
        	 return;
        	case 13:
        		stepRain(40);
           		return;
            case 9: default:
            	return;
        }
    }

    /**
     * Draws live particles at their pixel positions. Type 2 uses palette 0, passes Graphics.LEFT
     * when vx is positive and Graphics.RIGHT otherwise, and draws only while the frame is under
     * animLength and within visibleFrames of baseFrame; other types pass HCENTER and VCENTER with
     * each particle's paletteIndex.
     */
    public final void render(Graphics g) {
        if (halted) {
            return;
        }
        if (active || finishing) {
            for (int i = 0; i < particleCount; i++) {
                MotionState p = particles[i];
                if (effectType == 2) {
                    if (p.alive) {
                        if (p.vx > 0) {
                            if (p.frame - p.baseFrame < visibleFrames && p.frame < animLength) {
                                AnimatedSprite.drawFrame(g, p.x >> 10, p.y >> 10, p.textureId, p.frame, 0, Graphics.TOP, Graphics.LEFT);
                            }
                        } else {
                            if (p.frame - p.baseFrame < visibleFrames && p.frame < animLength) {
                                AnimatedSprite.drawFrame(g, p.x >> 10, p.y >> 10, p.textureId, p.frame, 0, Graphics.TOP, Graphics.RIGHT);
                            }
                        }
                    }
                } else if (p.alive) {
                    AnimatedSprite.drawFrame(g, p.x >> 10, p.y >> 10, p.textureId, p.frame, p.paletteIndex, Graphics.HCENTER, Graphics.VCENTER);
                }
            }
        }
    }

    /**
     * Types 2, 3, 6, 8 and 11 stop in two phases: the first call clears active and sets finishing
     * so live particles run out without relaunching; the second halts and clears repeating, except
     * that type 3 keeps repeating. Other types halt at once and clear repeating, and type 7 also
     * clears World.effectsEnabled, which start sets.
     */
    public final void stop() {
        active = false;
        switch (effectType) {
            case 2:
            case 3:
            case 6:
            case 8:
            case 11:
                if (finishing) {
                    halted = true;
                    finishing = false;
                    if (effectType != 3) {
                        repeating = false;
                    }
                } else {
                    finishing = true;
                }
                break;
            default:
                halted = true;
                repeating = false;
                if (effectType == 7) {
                    World.effectsEnabled = false;
                }
                break;
        }
    }

    /**
     * -1 disables time-based stopping; otherwise the limit is in the units update adds to
     * frameTicks, 20 to 120 per tick depending on type. Types 4, 5, 10 and 12 never check it, and
     * type 3 uses it as its ring interval.
     */
    public final void setTimeLimit(int limit) {
        timeLimit = limit;
    }

    /**
     * Clears halted and finishing so update and render resume. frameTicks is not cleared here;
     * init clears it for most types, but not for 0, 1, 2 and 11.
     */
    public final void start() {
        active = true;
        halted = false;
        finishing = false;
        if (effectType == 7) {
            World.effectsEnabled = true;
        }
    }

    /**
     * Shifts the first particleCount particles by whole pixels converted to fixed point; the
     * origin does not move, so later launches still start from the old origin.
     */
    public final void offsetAll(int dx, int dy) {
        for (int i = 0; i < particleCount; i++) {
            particles[i].x += dx << 10;
            particles[i].y += dy << 10;
        }
    }

    /**
     * Clears all 30 slots, not only particleCount, so no slot keeps an alive flag or texture from
     * an earlier effect; launch code that sets only some fields relies on these zeros.
     */
    private void resetParticles() {
        for (int i = particles.length - 1; i >= 0; i--) {
            MotionState p = particles[i];
            p.limitY = 0;
            p.textureId = 0;
            p.baseFrame = 0;
            p.paletteIndex = 0;
            p.frame = 0;
            p.life = 0;
            p.age = 0;
            p.vy = 0;
            p.vx = 0;
            p.y = 0;
            p.x = 0;
            p.alive = false;
        }
    }

    /**
     * Launches one particle from the origin in a random direction; speed is speed ± 9 and life 301
     * to 1699, since Random.nextInt() % n can be negative. The frame argument becomes both start
     * and base frame, and paletteIdx is converted with AnimatedSprite.findPaletteIndex using
     * textureId >> 10.
     */
    private void launchParticle(MotionState p, int paletteIdx, int frame) {
        p.x = originX << 10;
        p.y = originY << 10;
        int angle = Point.mix(Point.halfTurn * 2, World.random.nextInt());
        int s = speed + (World.random.nextInt() % 10);
        p.vx = s * Point.cosUnit(angle);
        p.vy = s * Point.sinUnit(angle);
        p.life = 1000 + World.random.nextInt() % 700;
        p.baseFrame = p.frame = frame;
        p.paletteIndex = AnimatedSprite.findPaletteIndex(textureId >> 10, paletteIdx);
        p.alive = true;
        p.age = 0;
        p.textureId = textureId;
    }

    /**
     * Like launchParticle, but speed varies by at most 4, life runs from 801 to 2199 and the frame
     * always starts at 0.
     */
    private void launchSpark(MotionState p, int paletteIdx, int frame) {
        p.x = originX << 10;
        p.y = originY << 10;
        int angle = Point.mix(Point.halfTurn * 2, World.random.nextInt());
        int s = speed + (World.random.nextInt() % 5);
        p.vx = s * Point.cosUnit(angle);
        p.vy = s * Point.sinUnit(angle);
        p.life = 1500 + World.random.nextInt() % 700;
        p.baseFrame = p.frame = 0;
        p.paletteIndex = AnimatedSprite.findPaletteIndex(textureId >> 10, paletteIdx);
        p.alive = true;
        p.age = 0;
        p.textureId = textureId;
    }

    /**
     * Chooses the texture by owner.actionType; other kinds keep the current textureId. frameCount
     * leaves out the last 3 frames unless that leaves none.
     */
    public final void selectTexture() {
        switch (owner.actionType) {
            case 1:
                textureId = 24576;
            	break;
            case 2:
                textureId = 24577;
            	break;
            case 3:
                textureId = 24578;
            	break;
            case 4:
                textureId = 24579;
            	break;
            case 5:
                textureId = 24580;
            	break;
            case 6:
                textureId = 24581;
            	break;
        }
        animLength = AnimatedSprite.getFrameCount(textureId);
        frameCount = visibleFrames = animLength;
        // For example 8 frames give frameCount 5, while 3 frames give 0, so frameCount becomes 2;
        // visibleFrames keeps the full count for render.
        frameCount -= 3;
        if (frameCount <= 0) {
            frameCount = animLength - 1;
        }
    }

    /**
     * Relaunches a type 2 particle at a random entry of the spawn points of area owner.stats[7],
     * so owner must be set. Speed varies by up to 4 and life runs from 801 to 2199; paletteIdx is
     * stored as given rather than converted, and the texture comes from the argument.
     */
    private void launchAtSprite(MotionState p, int paletteIdx, int frame, int texture) {
        // Particles spawn at a random spawn point of the level area.
        PointSet set = World.areas[owner.stats[7]].spawnPoints;
        int pick;
        // An empty set falls back to entry 0, since Random.nextInt does not accept a bound of 0.
        if (set.count > 0) {
            pick = World.random.nextInt(set.count);
        } else {
            pick = 0;
        }
        p.x = set.items[pick].x << 10;
        p.y = set.items[pick].y << 10;
        int angle = Point.mix(Point.halfTurn * 2, World.random.nextInt());
        int s = speed + (World.random.nextInt() % 5);
        p.vx = s * Point.cosUnit(angle);
        p.vy = s * Point.sinUnit(angle);
        p.life = 1500 + World.random.nextInt() % 700;
        p.baseFrame = frame;
        p.frame = frame;
        p.paletteIndex = paletteIdx;
        p.alive = true;
        p.age = 0;
        p.textureId = texture;
    }

    /**
     * Fills dead slots with one ring of at most 15 particles at 24-degree steps from a random
     * start under 100 degrees; vertical speed is halved, so the ring is twice as wide as tall, and
     * life is 6000. Live slots are skipped, so with fewer than 15 dead slots the ring is partial.
     */
    private void spawnRing() {
        int startAngle = World.random.nextInt(100);
        int angle = startAngle;
        for (int i = particleCount - 1; i >= 0; i--) {
            if (particles[i].alive) {
                continue;
            }
            particles[i].x = originX << 10;
            particles[i].y = originY << 10;
            particles[i].vx = speed * Point.cosDeg(angle);
            particles[i].vy = (speed >> 1) * Point.sinDeg(angle);
            particles[i].life = 6000;
            particles[i].alive = true;
            particles[i].age = 0;
            particles[i].frame = 0;
            particles[i].baseFrame = 0;
            particles[i].paletteIndex = 0;
            particles[i].textureId = textureId;
            // With a start of 50 the last launch is at 386 degrees; the step to 410 ends the loop.
            if ((angle += 24) >= 360 + startAngle) {
                break;
            }
        }
    }

    /**
     * Places the particle within spreadX by spreadY pixels of the origin with a random direction
     * and a magnitude from -30 to 30. A zero spread defaults to a quarter tile and is written back
     * to the field, so it persists for later effects. Life is baseLife ± 100, so baseLife must be
     * at least 100 plus frameCount for update's life / frameCount to be nonzero.
     */
    private void launchRandom(MotionState p) {
        if (spreadX == 0) {
            spreadX = World.tileSize >> 2;
        }
        if (spreadY == 0) {
            spreadY = World.tileSize >> 2;
        }
        p.x = (originX + World.randomRange(-spreadX, spreadX)) << 10;
        p.y = (originY + World.randomRange(-spreadY, spreadY)) << 10;
        p.life = baseLife + World.randomRange(-100, 100);
        int theta = Point.mix(Point.halfTurn * 2, World.random.nextInt());
        int magnitude = World.randomRange(-30, 30);
        p.vx = magnitude * Point.cosUnit(theta);
        p.vy = magnitude * Point.sinUnit(theta);
        p.alive = true;
        p.frame = 0;
        p.age = 0;
        p.textureId = textureId;
    }

    /**
     * Launches a burst particle near the origin (±10 pixels across, 0 to 10 below) with magnitude
     * -10 to 50 and life 101 to 1099, choosing textureId or 1042 with even odds.
     */
    private void launchBurst(MotionState p) {
        p.age = 0;
        // This baseFrame is overwritten with 0 below, so stepGravity's bounce floor for bursts is
        // originY itself.
        p.baseFrame = (World.tileSize >> 1) + World.randomRange(-5, 0);
        p.limitY = 10;
        p.x = originX + World.randomRange(-10, 10) << 10;
        p.y = originY + World.randomRange(0, 10) << 10;
        int turn = Point.halfTurn;
        int theta = Point.halfTurn * 2 + Point.mix(turn / 2, World.random.nextInt());
        int speedAdj = 20 + World.randomRange(-30, 30);
        p.vx = speedAdj * Point.cosUnit(theta);
        p.vy = speedAdj * Point.sinUnit(theta);
        p.life = 600 + World.random.nextInt() % 500;
        p.baseFrame = 0;
        p.frame = 0;
        p.paletteIndex = 0;
        p.alive = true;
        if (World.random.nextInt(1024) < 512) {
            p.textureId = textureId;
        } else {
            p.textureId = 1042;
        }
    }

    /**
     * Places the trail particle at rest half a tile below the origin with texture 1037, which
     * stepGravity checks to relaunch it as a trail; life runs from 701 to 1299.
     */
    private void launchTrail(MotionState p) {
        p.age = 0;
        p.baseFrame = (World.tileSize >> 1) + World.randomRange(-5, 0);
        p.x = originX << 10;
        p.y = originY + (World.tileSize >> 1) << 10;
        p.vx = 0;
        p.vy = 0;
        p.life = 1000 + World.random.nextInt() % 300;
        p.baseFrame = 0;
        p.frame = 0;
        p.paletteIndex = 0;
        p.alive = true;
        p.textureId = 1037;
    }

    /**
     * Type 8 tick: like update's type 5, but with a time limit, relaunching expired particles
     * until finishing, half the gravity (4096) and frames that advance with age from 0.
     */
    private void stepGravity(int dt) {
        int c = 0;
        if (halted) {
            return;
        }
        frameTicks += dt;
        if (frameTicks > timeLimit && timeLimit != -1) {
            stop();
        }
        for (int i = 0; i < particleCount; i++) {
            MotionState p = particles[i];
            p.age += dt;
            if (p.alive && p.age > p.life) {
                if (!finishing) {
                    if (p.textureId != 1037) {
                        launchBurst(p);
                    } else {
                        launchTrail(p);
                    }
                } else {
                    p.alive = false;
                }
            }
            if (p.alive) {
                // The floor is originY + baseFrame, which is originY, since both launchers end
                // with baseFrame 0.
                if (p.y > ((originY + p.baseFrame) << 10) && p.vy > 0) {
                    p.vy = -(p.vy >> 1);
                    p.vx = p.vx >> 1;
                }
                p.vx = Point.mix(p.vx, damping);
                p.vy = p.vy + 4096;
                p.x += (int) (((long) dt * p.vx) >> 10);
                p.y += (int) (((long) dt * p.vy) >> 10);
                p.frame = 0 + (p.age / (p.life / frameCount));
                c++;
            }
        }
        // An empty pool triggers the second stop only after the first stop has set finishing.
        if (finishing && c == 0) {
            stop();
        }
    }

    /**
     * Launches a type 10 particle at (x, y) with no horizontal speed and a vertical speed of 150
     * to 200 times the sine of a random angle, so it may start up or down. limitY is 20480 below
     * the start, 20 pixels in fixed point, where stepSpawner bounces it; life runs about 200 to
     * 600.
     */
    private void launchFalling(MotionState p, int x,int y) {
		p.x = x << 10;
		p.y = y << 10;
		int angle = Point.mix(Point.halfTurn * 2, World.random.nextInt());
		int s = World.randomRange(150, 200);
		p.vx = 0;
		p.vy = s * Point.sinUnit(angle);
		p.alive = true;
		p.frame = 0;
		p.baseFrame = 0;
		p.age = 0;
		p.life = 400 + World.randomRange(-200, 200);
		p.textureId = textureId;
		p.paletteIndex = palette;
		p.limitY = p.y + 20480;
	}
    
    /**
     * Type 10 tick: moves the drift point toward the target, relaunches expired particles within
     * 15 pixels of it, applies damping and gravity with a bounce at limitY, and adds particles
     * over time. It checks no time limit; the effect ends once the drift point passes the target.
     */
    private void stepSpawner(int dt) {
		if (halted)
			return;
		frameTicks += dt;
		// (-velocityY, velocityX) turns the stored vector back to the origin-to-target direction,
		// so the drift point heads for the target.
		driftX += (int) ((81L * -velocityY) >> 10);
		driftY += (int) ((81L * velocityX) >> 10);
		for (int i = 0; i < particleCount; i++)
		{
			MotionState p = particles[i];
			p.age += dt;
			if (p.alive && p.age > p.life)
			{
				// A relaunch restarts the spawn countdown, delaying the next added particle.
				spawnTimer = 80;
				launchFalling(p, (driftX >> 10)
						+ World.randomRange(-15, 15),(driftY >> 10)+ World.randomRange(-15, 15));
			}
			if (p.alive)
			{
				p.vx = Point.mix(p.vx, damping);
				p.vy += 8192;
				if (p.y > p.limitY && p.vy > 0)
					p.vy = -(p.vy >> 1);
				p.x += (int) ((81L * p.vx) >> 10);
				p.y += (int) ((81L * p.vy) >> 10);
				p.frame = p.baseFrame + (p.age / (p.life / frameCount));
			}
		}
		// With no relaunches the timer runs 0, -80 (add one, reset to 80), 0, -80, so a particle
		// is added every other tick; the count stops at 29, and each addition fills only the first
		// dead slot.
		spawnTimer -= dt;
		if (spawnTimer < 0)
		{
			particleCount ++;
			if (particleCount >= particles.length)
				particleCount = particles.length - 1;
			for (int i = 0; i < particleCount; i++)
			{
			  if (!particles[i].alive)
			  {
				  launchFalling(particles[i], (driftX >> 10)+ World.randomRange(-15, 15),(driftY >> 10)+ World.randomRange(-15, 15));
				  break;
			  }
			}
			spawnTimer = 80;
		}
		// Stops once the drift point has passed the target on either axis, where the two
		// differences have opposite signs: origin x 0, target x 100 and drift x 105 give 100 × -5
		// < 0.
		if ((((targetX - originX) * (targetX - (driftX >> 10))) < 0) || (((targetY - originY) * (targetY - (driftY >> 10))) < 0))
		stop();
	}
    
    /**
     * Starts a particle on one of the four edges of the spreadX by spreadY rectangle at the
     * origin, each with odds of one in four from two coin flips, moving at 0, 270, 180 or 90
     * degrees to follow that edge. spreadX and spreadY must be positive for Random.nextInt. Speed
     * varies by up to 4 and life runs from 801 to 2199.
     */
    private void launchEdge(MotionState p,int paletteIdx,int frame)
	{
		int angle = 0;
		int s = speed+(World.random.nextInt()%5);
		if (World.random.nextInt(1024) < 512)
		{
			if (World.random.nextInt(1024) < 512)
			{
				p.x = (originX << 10) + (World.random.nextInt(spreadX) << 10);
				p.y = originY << 10;
				angle = 0;
			}
			else
			{
				p.x = originX << 10;
				p.y = (originY << 10) + (World.random.nextInt(spreadY) << 10);
				angle = 270;
			}
		}
		else if (World.random.nextInt(1024) < 512)
		{
			p.x = (originX << 10) + (World.random.nextInt(spreadX) << 10);
			p.y = (originY + spreadY) << 10;
			angle = 180;
		}
		else
		{
			p.x = (originX + spreadX) << 10;
			p.y = (originY << 10) + (World.random.nextInt(spreadY) << 10);
			angle = 90;
		}
		p.vx = s* Point.cosDeg(angle);
		p.vy = s* Point.sinDeg(angle);
		p.life = 1500 + World.random.nextInt() % 700;
		p.baseFrame = p.frame = 0;
		p.paletteIndex = AnimatedSprite.findPaletteIndex(textureId >> 10, paletteIdx);
		p.alive = true;
		p.age = 0;
		p.textureId = textureId;
	}

	/**
	 * Type 11 tick: speed fades with remaining life as in update's type 1, and particles reaching
	 * a corner turn onto the next edge, so they travel round the rectangle until they expire and
	 * relaunch.
	 */
	private void stepBounce(int dt)
	{
		if (halted)
			return;
		frameTicks += dt;
		if (frameTicks > timeLimit && timeLimit != -1)
			stop();
		int c = 0;
		for (int i = 0; i < particleCount; i++)
		{
			MotionState p = particles[i];
			p.age += dt;
			if (p.alive && p.age > p.life)
				if (!finishing)
				{
					if (palette == -1)
					{
						launchEdge(p, World.random.nextInt(6) + 6, 0);
					}
					else
						launchEdge(p, palette, 0);
				}
				else
					p.alive = false;
				// Runs for every particle, not only expired ones; the if-else above is a single
				// statement.
				if (p.alive)
				{
					long k = ((p.life - p.age) << 10) / 10000;
					p.x += (int) ((k * p.vx) >> 10);
					p.y += (int) ((k * p.vy) >> 10);
					// A zero vy marks a horizontal edge, where the particle turns vertical at
					// either end and is snapped to the corner; otherwise it is on a vertical edge
					// and turns horizontal at the bottom or top.
					if (p.vy == 0)
					{
				     	if ((p.x >> 10) >= originX + spreadX)
					    {
						    int s = speed+(World.random.nextInt()%5);
						    p.vx =s* Point.cosDeg(90);
						    p.vy = s* Point.sinDeg(90);
						    p.x = (originX + spreadX) << 10;
					    }
					    else if ((p.x >> 10) <= originX)
					    {
						    int s = speed+(World.random.nextInt()%5);
						    p.vx = s* Point.cosDeg(270-360);
						    p.vy = s* Point.sinDeg(270-360);
						    p.x = originX << 10;
					    }
					}
					else if ((p.y >> 10) >= originY + spreadY)
					{
						int s =speed+(World.random.nextInt()%5);
						p.vx = s* Point.cosDeg(180);
						p.vy = s* Point.sinDeg(180);
						p.y = (originY + spreadY) << 10;
					}
					else if ((p.y >> 10) <= originY)
					{
						int s =speed+(World.random.nextInt()%5);
						p.vx =s* Point.cosDeg(0);
						p.vy = s* Point.sinDeg(0);
						p.y = originY << 10;
					}
					p.frame = p.baseFrame + (p.age / (p.life / frameCount));
					c++;
				}
		}
		// With no live particles left, stop is called and repeating is cleared as well.
		if (c == 0)
		{
			stop();
			repeating = false;
		}
	}
    
	 /**
	  * Type 12 setup: 20 particles scattered over a screen-sized area to the right of and below
	  * (x, y), each placed by placeParticle.
	  */
	 private void resetAt(int x, int y)
	 {
		 particleCount = 20;
		 originX = x;
		 originY = y;
		 driftX = originX;
		 driftY = originY;
		 driftX = driftX<<10;
		 driftY = driftY<<10;
		 textureId = 1047;
		 frameCount = AnimatedSprite.getFrameCount(textureId) - 1;
		 resetParticles();
		 for (int i = 0; i < particleCount; i++)
			 placeParticle(particles[i],originX + World.randomRange(0,Screen.width),originY + World.randomRange(0,Screen.height));
		 frameTicks = 0;
	 }
	 
	 /**
	  * Puts a particle at (x, y) plus up to an eighth of the screen in each direction, with a life
	  * of about 200 to 1200 and textureId or 1048 at roughly even odds. baseFrame, drawn from 2 to
	  * frameCount, is the peak frame stepFade climbs to, not a start frame.
	  */
	 private void placeParticle(MotionState p,int x,int y)
	 {
		 p.x = (x + World.randomRange(0,Screen.width>>3))<<10;
		 p.y = (y + World.randomRange(0,Screen.height>>3))<<10;
		 p.alive = true;
		 p.frame = 0;
		 p.baseFrame = World.randomRange(2,frameCount);
		 p.age = 0;
		 p.life = 700 + World.randomRange(-500,500);
		 if(World.randomRange(0,1024) < 512)
		 p.textureId = textureId;
		 else
		 p.textureId = 1048;
		 p.paletteIndex = 0;
     }
	 
	 /**
	  * Type 12 tick: each frame climbs from 0 to baseFrame over the first half of life and falls
	  * back over the second, and expired particles are placed anew. It checks no time limit and
	  * never stops itself, so the effect runs until stop is called from outside.
	  */
	 private void stepFade(int dt)
	 {
		 if (halted)
			 return;
		 frameTicks += dt;
		 for (int i = 0; i < particleCount; i++)
		 {
			 MotionState p = particles[i];
			 p.age += dt;
			 if (p.alive && p.age > p.life)
				 placeParticle(p,originX + World.randomRange(0,Screen.width),originY + World.randomRange(0,Screen.height));
			 if (p.alive)
			 {
				 // For example life 800 and baseFrame 4 step every 800 / 8 = 100 units: age 300
				 // gives frame 3, and age 600 gives (800 - 600) / 100 = 2.
				 if (p.age < (p.life >> 1))
					 p.frame = p.age / (p.life / (p.baseFrame << 1));
				 else
					 p.frame = (p.life - p.age) / (p.life / (p.baseFrame << 1));
				 if (p.frame > p.baseFrame)
					 p.frame = p.baseFrame;
				 // A negative frame is clamped to 0 and age pushed past life, so the particle is
				 // replaced on the next tick.
				 if (p.frame < 0)
				 {
					 p.frame = 0;
					 p.age = p.life + 1;
				 }
			 }
	     }
	 }
	 
	 /**
	  * Type 13 setup: keeps the caller's particleCount, textureId, frameCount, baseLife and
	  * spreads, and launches each slot with launchRandomRain.
	  */
	 private void resetRain(int x, int y)
	 {
		 speed = 30;
		 originX = x;
		 originY = y;
		 resetParticles();
		 for (int i = 0; i < particleCount; i++)
			 launchRandomRain(particles[i]);
		 frameTicks = 0;
	 }

	 
	 /**
	  * Places a particle within the spread of the origin like launchRandom, but with no velocity:
	  * type 13 particles stay in place and only rise to frame frameCount and fall back. A zero
	  * spread defaults to a quarter tile and is stored.
	  */
	 private void launchRandomRain(MotionState p)
	 {
		 if (spreadX == 0)
			 spreadX = World.tileSize >> 2;
		 if (spreadY == 0)
			 spreadY = World.tileSize >> 2;
		 
		 p.x = (originX + World.randomRange(-spreadX, spreadX)) << 10;
		 p.y = (originY + World.randomRange(-spreadY, spreadY)) << 10;
		 p.life = baseLife + World.randomRange(-100, 100);
		 p.alive = true;
         p.frame = 0;
		 p.baseFrame = frameCount;
		 p.age = 0;
		 p.alive = true;
		 p.textureId = textureId;
	}
	
	 /**
	  * Type 13 tick: like stepFade, but it honours timeLimit, relaunches expired particles only
	  * while not finishing, and stops when none is alive.
	  */
	 private void stepRain(int dt)
  	 {
     	if (halted)
	        return;
     	frameTicks += dt;
     	if (frameTicks > timeLimit && timeLimit != -1)
	     	stop();
    	int c = 0;
	    for (int i = 0; i < particleCount; i++)
	     {
	     	 MotionState p = particles[i];
	     	 p.age += dt;
	     	 if (p.alive && p.age > p.life)
	     	 if (!finishing)
		     	launchRandomRain(p);
	         else
		        p.alive = false;
	         // Runs for every particle; the nested if-else above covers only expiry.
	         if (p.alive)
	         {
	     		 if (p.age < (p.life >> 1))
	     			 p.frame = p.age / (p.life / (p.baseFrame << 1));
	     		 else
             		 p.frame = (p.life - p.age) / (p.life / (p.baseFrame << 1));
	     		 
	     		 // On passing the peak, the frame is held at baseFrame and age set to half of
	     		 // life, so the descent starts from the top on the next tick.
	     		 if (p.frame > p.baseFrame)
	     		 {
	     			 p.frame = p.baseFrame;
	     			 p.age = p.life >> 1;
	     		 }
	     		 if (p.frame < 0)
	             {
	     			 p.frame = 0;
	    			 p.age = p.life + 1;
	    		 }
     		 c++;
	         }
	     }
	     if (c == 0)
	     	stop();
     }
	 
}
