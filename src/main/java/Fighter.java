/**
 * Holds one wrestler's position, timers, computer-opponent tuning and per-action frame tables, and
 * runs a two-fighter bout as a state machine keyed on the integer action code. update is called
 * with this fighter and its opponent. It picks the next action through think (keys, for the
 * leftIndex superstar) or chooseAction (the computer fighter), regenerates energy, and dispatches
 * to the handler for the current action once that action's frame interval since actionStartTime
 * has passed. Handlers step through a frame table whose element 0 holds the last step index, move
 * both fighters, and often rewrite the opponent's action, step, frame and energy directly, so the
 * pair share state through each other's public fields. Many handlers finish through resetToIdle,
 * whose resolveOverlap call moves a fighter out of the rope bands 134..156 and 244..266. Static
 * fields of WrestlingCanvas (objects, screen shake, crowd) and WWF (countdown, keys, intro stage)
 * are read and written here as shared game state.
 */
public class Fighter {

    public SpriteCache sprites = new SpriteCache();
    /**
     * targetSlot indexes propStates and propLayout for the object this fighter holds. -1 means
     * empty-handed, and a pick-up or a pin on a lying opponent requires -1.
     */
    public int targetSlot;
    /**
     * Horizontal ring coordinate. The handlers keep it between 36 and 364 and move a fighter out
     * of the open rope bands 134..156 and 244..266, which split the ring into a left, centre and
     * right section.
     */
    public int posX;
    /**
     * Depth coordinate. Walking keeps it between 116 and 151, and update caps it at 160; fighters
     * within 5 in depth count as on the same line for hits and collisions.
     */
    public int posY;
    /**
     * grab sets it to 5 when facing 0 or −5 when facing 1; idle, the rope crossings and
     * clampPosition set it back to 0.
     */
    public int velX;
    /**
     * Height above the floor, added to posY for depth and drawing; nothing sets it, so it stays 0.
     */
    public int heightOffset;
    /**
     * Set to 10 or 0 here and only tested for zero versus non-zero. In resolveOverlap a non-zero
     * value sends a fighter in a rope band to the outer side (134 or 266), and zero sends it to
     * the centre side (156 or 244).
     */
    public int flinchTimer;
    public int screenX;
    public int screenY;
    /**
     * Threshold compared with WWF.randomPercent when this fighter is attacked. In most handlers a
     * roll above it lets the hit land; hookAttack instead blocks on a roll below it. reset gives
     * the computer fighter three quarters of its aggression and the player 0.
     */
    public int defenseChance;
    /**
     * Threshold for chooseAction's walking decisions: a roll at or below it makes the idle
     * computer fighter walk toward the opponent in depth or in x. reset sets it to half of
     * aggression.
     */
    public int cautionChance;
    /**
     * Threshold for chooseAction's attack roll when the opponent is close: a roll at or below it
     * starts an attack. reset derives it from difficulty.
     */
    public int aggression;
    /**
     * reset sets 200, and neither regeneration path raises it past 200. Each landed move subtracts
     * between 5 and 30, and setRecoveryTime reads it to choose how long a fallen fighter stays
     * down.
     */
    public int energy;
    public static int titleDefenses;
    /**
     * Static, so both fighters share it; reset reads it only for the computer fighter.
     */
    public static int difficulty;
    /**
     * 0 while standing. Lift moves set the victim to 3 or 4 in mid-air and to 1 or 2 on the floor,
     * picked from the attacker's facing; knockback sets 2 or 1 from the fighter's own facing.
     * getUp and recoverPosition set it back to 0.
     */
    public int pose;
    public boolean dirty;
    /**
     * Compared with WrestlingCanvas.leftIndex to pick key control (think) over chooseAction, and
     * with rightIndex for the 800 ms regeneration. The values 0 to 3 also pick moves in
     * chooseStrike and chooseAttack.
     */
    public int superstar;
    /**
     * Current state code that update dispatches on. 0 is idle, 1 to 4 walk, 14 blocks, 17 knocks
     * back, 21 lies down and 18 gets up. The codes 29, 31, 33 and 35 are only set on a victim, and
     * only the attacker's handler moves it while it holds them.
     */
    public int action;
    /**
     * Image index read from the current action's frame table at step; resetToIdle sets it to 0.
     */
    public byte frame;
    /**
     * 0 means the opponent is at a larger x (facing right), 1 the reverse. update recomputes it
     * from the two positions whenever action is 4 or lower.
     */
    public int facing;
    /**
     * Index into the current frame table, from 1 up to the table's element 0. A new action starts
     * with step 0, so update runs its handler on the next call without waiting for the frame
     * interval.
     */
    public int step;
    /**
     * Counts 50 ms idle frames for the leftIndex superstar; once it passes 8, the fighter gains
     * one energy point below 200 and the count restarts.
     */
    public int idleCounter;
    /**
     * Time the last frame was handled. update measures the 50, 100, 200 and 750 ms frame intervals
     * from it and, while lying down (action 21), compares it against stateTimeout.
     */
    public long actionStartTime;
    /**
     * Time of the last energy point given by update's regeneration check.
     */
    public long regenTime;
    /**
     * Set when the pin (action 25) starts; closeIn begins the finisher 3000 ms later. 0 means no
     * pin is being timed.
     */
    public long grabTime;
    /**
     * How long action 21 lasts in milliseconds; setRecoveryTime writes it together with
     * actionStartTime.
     */
    public long stateTimeout;
    /**
     * Per-call x change of the charge in clinch: 8 when facing 0, −8 when facing 1, and 0 while no
     * charge is running.
     */
    public int dashStep = 0;
    public byte[] frameImages = new byte[70];
    public byte[] frameOffsets = new byte[70];
    /**
     * In each frame table, element 0 holds the last step index and elements 1 up to it hold the
     * images. A handler increments step while step is below element 0, shows element [step], and
     * on the call after the last frame moves to its next state.
     */
    public byte[] walkFrames = new byte[5];
    public byte[] standFrames = new byte[3];
    public byte[] dodgeFrames = new byte[3];
    public byte[] backJumpFrames = new byte[4];
    public byte[] hookFrames = new byte[4];
    public byte[] hurtFrames = new byte[5];
    public byte[] chopFrames = new byte[4];
    public byte[] punchFrames = new byte[4];
    public byte[] clinchFrames = new byte[4];
    public byte[] tauntFrames = new byte[7];
    public byte[] knockbackFrames = new byte[6];
    public byte[] getUpFrames = new byte[2];
    public byte[] counterFrames = new byte[2];
    public byte[] grabFrames = new byte[4];
    public byte[] advanceFrames = new byte[3];
    public byte[] retreatFrames = new byte[3];
    public byte[] approachFrames = new byte[3];
    public byte[] fallFrames = new byte[4];
    public byte[] sweepFrames = new byte[4];
    public byte[] dashFrames = new byte[4];
    public byte[] dodgedFrames = new byte[5];
    public byte[] blockedFrames = new byte[4];
    public byte[] knockdownFrames = new byte[7];
    public byte[] fallenFrames = new byte[7];
    public byte[] heavyHitFrames = new byte[8];
    public byte[] kickFrames = new byte[4];
    public byte[] backFallFrames = new byte[8];
    public byte[] spinFrames = new byte[9];
    public byte[] spinVictimFrames = new byte[9];
    public byte[] throwStartFrames = new byte[4];
    public byte[] throwVictimFrames = new byte[4];
    public byte[] slamFrames = new byte[7];
    public byte[] slamVictimFrames = new byte[7];
    public byte[] finisherFrames = new byte[13];

    ////////////////////////////////////////////////////////////////////////
    // Initializes fighter state for a new bout. Sets the starting position
    // and facing based on whether this is the player or the opponent,
    // applies the difficulty-based AI tuning, and resets all combat fields.
    ////////////////////////////////////////////////////////////////////////
    public final void reset(boolean isPlayer, int superstar) {
        int difficultyLevel;
        int baseAggression;
        // The local copy lets the titleState adjustment below shift the effective level without
        // changing the shared static.
        difficultyLevel = Fighter.difficulty;
        this.superstar = superstar;
        if (!isPlayer) {
            // The computer fighter starts 20 to the right of the player, and both stand at depth
            // 135.
            this.posX = 210;
        } else {
            this.posX = 190;
        }
        this.posY = 135;
        if (isPlayer) {
            // The player faces the opponent on its right and gets zero thresholds, so in the hit
            // checks its random block roll is compared against 0.
            this.facing = 0;
            this.defenseChance = 0;
            this.cautionChance = 0;
            this.aggression = 0;
        } else {
            this.facing = 1;
            // Shift the effective difficulty by one depending on titleState
            if (difficultyLevel > 0) {
                if (WWF.titleState == 1 || WWF.titleState == 4) {
                    difficultyLevel -= 1;
                } else if (WWF.titleState == 3 || WWF.titleState == 5) {
                    difficultyLevel += 1;
                }
            }
            // Aggression rises 10 per level up to level 4, 5 per level from 5 to 9 and 1 per level
            // from 10 to 29, then stays at 99. Example: level 7 gives 5 + 50 + 10 = 65, and level
            // 12 gives 5 + 75 + 2 = 82.
            if (difficultyLevel < 5) {
                baseAggression = 5 + (difficultyLevel * 10);
            } else if (difficultyLevel < 10) {
                baseAggression = 5 + (50 + ((difficultyLevel - 5) * 5));
            } else if (difficultyLevel < 30) {
                baseAggression = 5 + (75 + (difficultyLevel - 10));
            } else {
                baseAggression = 99;
            }
            // Option 0 adds 10 to an aggression below 90
            if (baseAggression < 90) {
                if (WrestlingCanvas.optionIndex[0] != 0) {
                    baseAggression += 10;
                }
            }
            this.aggression = baseAggression;
            // Integer division rounds down: aggression 65 gives defenseChance 195 / 4 = 48 and
            // cautionChance 32.
            this.defenseChance = (baseAggression * 3) / 4;
            this.cautionChance = baseAggression / 2;
        }
        this.pose = 0;
        this.targetSlot = -1;
        this.action = 0;
        this.step = 1;
        this.frame = 0;
        this.energy = 200;
        this.velX = 0;
        this.flinchTimer = 0;
        this.idleCounter = 0;
        this.stateTimeout = 0L;
        this.grabTime = 0L;
        // Both timestamps start 1 ms in the past, so update's frame-interval and regeneration
        // checks count from the start of the bout.
        this.actionStartTime = System.currentTimeMillis() - 1;
        this.regenTime = System.currentTimeMillis() - 1;
        this.dirty = false;
    }

    ////////////////////////////////////////////////////////////////////////
    // Rope-crossing step (action 19): plays the advance frames and places
    // the fighter at x 144 or 256; returns to idle when the frames run out.
    ////////////////////////////////////////////////////////////////////////
    public static void advanceStep(Fighter self, Fighter other) {

        // With flinchTimer non-zero, the resetToIdle at the end snaps 144 to 134 or 256 to 266, so
        // this crossing finishes on the outer side of the rope.
        self.flinchTimer = 10;
        self.velX = 0;
        // One frame per call; the call after the last frame returns to idle.
        if (self.step < self.advanceFrames[0]) {
            self.step++;
            self.frame = self.advanceFrames[self.step];
            // Any x below 244 is held on the left rope at 144, and 244 or more on the right rope
            // at 256, for the whole crossing.
            if (self.posX < 244) {
                self.posX = 144;
            } else {
                self.posX = 256;
            }
        } else {
            self.resetToIdle(self, other);
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Rope-crossing step (action 20): plays the retreat frames and places
    // the fighter at x 144 or 256; returns to idle when the frames run out.
    ////////////////////////////////////////////////////////////////////////
    public static void retreatStep(Fighter self, Fighter other) {

        // With flinchTimer 0, the resetToIdle at the end snaps 144 to 156 or 256 to 244, so this
        // crossing finishes in the centre section.
        self.flinchTimer = 0;
        self.velX = 0;
        if (self.step < self.retreatFrames[0]) {
            self.step++;
            self.frame = self.retreatFrames[self.step];
            // Here the split is x above 244 versus 244 or less.
            if (self.posX > 244) {
                self.posX = 256;
            } else {
                self.posX = 144;
            }
        } else {
            self.resetToIdle(self, other);
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Moves a fighter standing between the ropes (134..156 or 244..266) to
    // the rope side given by flinchTimer, then pushes the opponent 10 away
    // if the two now overlap.
    ////////////////////////////////////////////////////////////////////////
    public static void resolveOverlap(Fighter self, Fighter other) {
        boolean overlapped;

        overlapped = false;
        // Only the open interior of a rope band counts; a fighter exactly at 134, 156, 244 or 266
        // is left where it is.
        if (self.posX > 244 && self.posX < 266) {
            if (self.flinchTimer == 0) {
                self.posX = 244;
            } else {
                self.posX = 266;
            }
            overlapped = true;
        } else if (self.posX < 156 && self.posX > 134) {
            if (self.flinchTimer == 0) {
                self.posX = 156;
            } else {
                self.posX = 134;
            }
            overlapped = true;
        }
        // Separation runs only after a snap, and only when the fighters are within 10 in x and 5
        // in depth.
        if (overlapped && WWF.abs(self.posX - other.posX) < 10
                && WWF.abs(self.posY - other.posY) < 5) {
            // The opponent is pushed 10 further out on the side it already stands. When both share
            // an x, a fighter snapped to 244 or 134 pushes it to the lower x, otherwise to the
            // higher. Example: self snapped to 244 with the opponent at 240 puts the opponent at
            // 234.
            if (self.posX < other.posX) {
                other.posX = self.posX + 10;
            } else if (self.posX > other.posX) {
                other.posX = self.posX - 10;
            } else if (self.posX == 244 || self.posX == 134) {
                other.posX = self.posX - 10;
            } else {
                other.posX = self.posX + 10;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Action 25: steps onto the downed opponent. If the opponent gets up
    // first this fighter backs off; after 3 seconds held down, this
    // fighter switches to action 38 and the opponent to action 40.
    ////////////////////////////////////////////////////////////////////////
    public static void closeIn(Fighter self, Fighter other) {

        // step climbs to approachFrames[0] and then stays there, so the last frame is shown again
        // on every call while the pin holds.
        if (self.step < self.approachFrames[0]) {
            self.step++;
        }
        // On the last frame this fighter is placed on the opponent: 2 left of it when facing 0, 6
        // left of it when facing 1, at the same depth.
        if (self.step == self.approachFrames[0]) {
            if (self.facing == 0) {
                self.posX = other.posX - 2;
            } else {
                self.posX = other.posX - 6;
            }
            self.posY = other.posY;
        }
        self.frame = self.approachFrames[self.step];
        // The pin holds only while the opponent lies in action 21. grabTime must be non-zero, so a
        // pin whose grabTime was cleared never reaches the finisher.
        if (other.action == 21) {
            if (self.grabTime != 0L && System.currentTimeMillis() - self.grabTime >= 3000L) {
                self.action = 38;
                self.step = 1;
                self.frame = self.finisherFrames[self.step];
                // The opponent is then driven by celebrate (action 40), which keeps this fighter
                // in action 38.
                other.action = 40;
                other.step = 1;
                other.frame = other.tauntFrames[other.step];
            }
        } else {
            // The opponent got up: this fighter steps 10 back from it, plays the get-up frames as
            // action 18, and clears grabTime so a later pin times itself afresh.
            if (self.facing == 0) {
                self.posX = other.posX - 10;
            } else {
                self.posX = other.posX + 10;
            }
            self.action = 18;
            self.step = 1;
            self.frame = self.getUpFrames[self.step];
            self.grabTime = 0L;
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Puts the opponent into the blocking state and separates the two by 8:
    // the opponent is moved back if there is room in its ring section,
    // otherwise this fighter is moved back.
    ////////////////////////////////////////////////////////////////////////
    public static void pushBack(Fighter self, Fighter other) {

        // Action 14 is the block state, which update ends 750 ms later.
        other.action = 14;
        // Facing 0 puts the opponent to the right, and it is pushed +8 only if it stays inside the
        // section this fighter is in: up to 134 on the left, up to 244 in the centre, up to 364 on
        // the right. Example: self 230 and opponent 240 would give 248, past 244, so self moves
        // back to 222 instead.
        if (self.facing == 0) {
            if (self.posX < 156 && other.posX + 8 <= 134
                    || self.posX >= 156 && self.posX <= 244 && other.posX + 8 <= 244
                    || self.posX >= 266 && other.posX + 8 <= 364) {
                other.posX += 8;
            } else {
                self.posX -= 8;
            }
        } else if (self.posX < 156 && other.posX - 8 >= 36
                || self.posX >= 156 && self.posX <= 244 && other.posX - 8 >= 156
                || self.posX >= 266 && other.posX - 8 >= 266) {
            // The facing-1 tests mirror these against the lower limits 36, 156 and 266.
            other.posX -= 8;
        } else {
            self.posX += 8;
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Action 38: plays the finisher frames, then puts the opponent into
    // action 40 and loops on the second frame. The left-side superstar
    // triggers the time bonus on the first frame.
    ////////////////////////////////////////////////////////////////////////
    public static void taunt(Fighter self, Fighter other) {

        if (self.step == 1) {
            if (self.superstar == WrestlingCanvas.leftIndex) {
                WWF.instance.computeTimeBonus();
            }
        }
        // After the last frame step is set to 2, so the animation loops from frame 2 to the end
        // and the time bonus, tied to step 1, does not run again.
        if (self.step < self.finisherFrames[0]) {
            self.step++;
            self.frame = self.finisherFrames[self.step];
        } else {
            other.action = 40;
            self.step = 2;
            self.frame = self.finisherFrames[self.step];
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Action 13: swings the object held in targetSlot. On the last frame,
    // if the opponent is in range the object lands on it (knockback or
    // block); otherwise the object is dropped in front of this fighter.
    ////////////////////////////////////////////////////////////////////////
    public static void tryGrab(Fighter self, Fighter other) {

        // The swing only advances to one step before its last frame and waits there. think moves
        // step to sweepFrames[0] when the key is pressed again, and the next call then takes the
        // branch below that resolves the object.
        if (self.action == 13 && self.step < self.sweepFrames[0] - 1) {
            self.step++;
            self.frame = self.sweepFrames[self.step];
            if (self.step == self.sweepFrames[0]) {
                if (WWF.abs(other.posX - self.posX) <= 25
                        && WWF.abs(self.posY - other.posY) < 5) {
                    if (self.facing == 0) {
                        self.posX = other.posX - 10 - 5;
                    } else {
                        self.posX = other.posX + 10 + 5;
                    }
                    self.posY = other.posY;
                }
            }
        } else if (self.step == self.sweepFrames[0]) {
            // The object lands on the opponent when it is within 25 in x and under 5 in depth;
            // this fighter is then placed 15 from it on the same line.
            if (WWF.abs(other.posX - self.posX) <= 25
                    && WWF.abs(self.posY - other.posY) < 5) {
                if (self.facing == 0) {
                    self.posX = other.posX - 10 - 5;
                    // propStates[slot][1] is an x offset from propLayout[slot][1]. For example, an
                    // opponent at 200 with layout x 170 gives 20, placing the object at 190, 10 in
                    // front of the opponent.
                    WrestlingCanvas.propStates[self.targetSlot][1] =
                            (other.posX - 10) - WrestlingCanvas.propLayout[self.targetSlot][1];
                } else {
                    self.posX = other.posX + 10 + 5;
                    // Facing 1 stores the offset that puts the object at the opponent's x plus 10.
                    // Example: opponent at 200 and layout x 230 give −(230 − 210) = −20, placing
                    // the object at 210.
                    WrestlingCanvas.propStates[self.targetSlot][1] =
                            -(WrestlingCanvas.propLayout[self.targetSlot][1] - (other.posX + 10));
                }
                // propStates[slot][0] is −1 while the object lies free, 0 while held, 1 once
                // dropped and 2 once it has landed on the opponent.
                WrestlingCanvas.propStates[self.targetSlot][0] = 2;
                self.posY = other.posY;
                // The object leaves the fighter's hands before the damage roll, so a hit and a
                // block both leave it empty-handed.
                self.targetSlot = -1;
                // A roll above defenseChance against an opponent in actions 0..13 knocks it back
                // for 30 energy, and an opponent above 14 is left unchanged. A lost roll, or an
                // opponent already in 14, puts it into block with the guard frame.
                if (WWF.randomPercent() > other.defenseChance
                        && other.action != 14) {
                    if (other.action < 14) {
                        other.action = 17;
                        other.step = 1;
                        other.frame = other.knockbackFrames[other.step];
                        other.energy -= 30;
                    }
                } else {
                    other.action = 14;
                    other.step = 2;
                    other.frame = other.standFrames[other.step];
                }
            } else {
                // On a miss the object drops 10 in front of this fighter, and propStates[slot][3]
                // becomes +1 when facing 0 or −1 when facing 1.
                if (self.facing == 0) {
                    // Facing 0 puts the object 10 right of this fighter, measured from the
                    // layout's left x. Facing 1 measures from the layout's right end, x plus
                    // extent. Example: self 200, layout x 170 gives 10 + 30 = 40, placing the
                    // object at 210.
                    WrestlingCanvas.propStates[self.targetSlot][1] =
                            10 + (self.posX - WrestlingCanvas.propLayout[self.targetSlot][1]);
                    WrestlingCanvas.propStates[self.targetSlot][3] = 1;
                } else {
                    WrestlingCanvas.propStates[self.targetSlot][1] =
                            -10 + (self.posX - (WrestlingCanvas.propLayout[self.targetSlot][1]
                            + WrestlingCanvas.propLayout[self.targetSlot][3]));
                    WrestlingCanvas.propStates[self.targetSlot][3] = -1;
                }
                WrestlingCanvas.propStates[self.targetSlot][0] = 1;
                self.targetSlot = -1;
            }
            self.resetToIdle(self, other);
        } else {
            // Any other call, including repeats while the swing waits, holds step one short of the
            // last frame.
            self.step = self.sweepFrames[0] - 1;
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Walks one step in a keypad direction (4 left, 6 right, 2 up, 8 down),
    // stopping at the ring bounds and ropes (the computer fighter crosses
    // the ropes instead) and separating the fighters when they collide.
    ////////////////////////////////////////////////////////////////////////
    public static void moveWithInput(int dpadCode, Fighter self, Fighter other) {

        boolean stepEnded = false;
        boolean opponentEffectNeeded = false;

        // Walking away from the opponent (4 while facing 0, 6 while facing 1) plays walkFrames in
        // reverse; every other key, including 2 and 8, plays them forward.
        if (self.facing == 0 && dpadCode != 4 || self.facing == 1 && dpadCode != 6) {
            // Running past the end of the table sets stepEnded, which returns the fighter to idle
            // after this call's move.
            if (self.step < self.walkFrames[0]) {
                self.step++;
                self.frame = self.walkFrames[self.step];
            } else {
                stepEnded = true;
            }
        } else {
            // Reverse play starts from the last frame when step is 0 and counts down; reaching 0
            // ends the step.
            if (self.step == 0) {
                self.step = self.walkFrames[0];
                self.frame = self.walkFrames[self.step];
            } else if (self.step > 0) {
                self.step--;
                self.frame = self.walkFrames[self.step];
            }
            if (self.step == 0) {
                stepEnded = true;
            }
        }
        // Each call moves 3 in x for keys 4 and 6, or 2 in depth for keys 2 and 8.
        if (dpadCode == 4) {
            // Stepping left into the 134..156 band: the leftIndex superstar stops at 156, while
            // the computer fighter starts the outward crossing (action 19), which advanceStep
            // places at 144.
            if (self.posX - 3 < 156 && self.posX > 134) {
                if (self.superstar == WrestlingCanvas.leftIndex) {
                    self.posX = 156;
                    stepEnded = true;
                } else {
                    self.action = 19;
                    self.step = 0;
                    self.posX = 156;
                    advanceStep(self, other);
                }
            } else if (self.posX - 3 < 36) {
                // 36 is the left ring edge.
                self.posX = 36;
                stepEnded = true;
            } else if (self.posX > 244 && self.posX - 3 < 266) {
                // Stepping left into the 244..266 band from the right section: the leftIndex
                // superstar stops at 266, while the computer fighter starts the inward crossing
                // (action 20) at 256.
                if (self.superstar == WrestlingCanvas.leftIndex) {
                    self.posX = 266;
                    stepEnded = true;
                } else {
                    self.action = 20;
                    self.step = 0;
                    self.posX = 256;
                    retreatStep(self, other);
                }
            } else if (self.facing == 1 && self.posX - 3 < other.posX + 10) {
                // Walking into an opponent on the left: on the same line the move is cancelled and
                // the collision handling below runs; otherwise the fighter passes in front or
                // behind.
                if (WWF.abs(self.posY - other.posY) < 5) {
                    stepEnded = true;
                    opponentEffectNeeded = true;
                } else {
                    self.posX -= 3;
                }
            } else {
                self.posX -= 3;
            }
        } else if (dpadCode == 6) {
            // Mirror of the left key: entering the 244 band crosses outward (action 19) and
            // entering the 134 band crosses inward (action 20, at 144) for the computer fighter,
            // while the leftIndex superstar stops at 244 or 134.
            if (self.posX + 3 > 244 && self.posX < 266) {
                if (self.superstar == WrestlingCanvas.leftIndex) {
                    self.posX = 244;
                    stepEnded = true;
                } else {
                    self.action = 19;
                    self.step = 1;
                    self.posX = 244;
                    advanceStep(self, other);
                }
            } else if (self.posX + 3 > 134 && self.posX < 156) {
                if (self.superstar == WrestlingCanvas.leftIndex) {
                    self.posX = 134;
                    stepEnded = true;
                } else {
                    self.action = 20;
                    self.step = 1;
                    self.posX = 144;
                    retreatStep(self, other);
                }
            } else if (self.posX + 3 >= 364) {
                // 364 is the right ring edge.
                self.posX = 364;
                stepEnded = true;
            } else if (self.facing == 0 && self.posX + 3 > other.posX - 10) {
                // The move still goes ahead when the depths differ by 5 or more; on the same line
                // the collision handling runs instead.
                if (self.posY <= other.posY - 5 || self.posY >= other.posY + 5) {
                    self.posX += 3;
                } else {
                    stepEnded = true;
                    opponentEffectNeeded = true;
                }
            } else {
                self.posX += 3;
            }
        } else if (dpadCode == 2) {
            // Keys 2 and 8 keep depth within 116..151, and a depth step that would end within 10
            // in x and 5 in depth of the opponent is cancelled and handled as a collision.
            if (self.posY - 2 < 116) {
                stepEnded = true;
                self.posY = 116;
            } else if (WWF.abs(self.posX - other.posX) < 10
                    && WWF.abs(self.posY - 2 - other.posY) < 5) {
                stepEnded = true;
                opponentEffectNeeded = true;
            } else {
                self.posY -= 2;
            }
        } else if (dpadCode == 8) {
            if (self.posY + 2 > 151) {
                stepEnded = true;
                self.posY = 151;
            } else if (WWF.abs(self.posX - other.posX) < 10
                    && WWF.abs(self.posY + 2 - other.posY) < 5) {
                stepEnded = true;
                opponentEffectNeeded = true;
            } else {
                self.posY += 2;
            }
        }
        // resetToIdle runs before the collision handling, so the fighter is idle, and already out
        // of any rope band, when it is pushed apart.
        if (stepEnded) {
            self.resetToIdle(self, other);
        }
        // A collision separates the pair by 10 in x without crossing a rope. If there is no room
        // beside the opponent, this fighter goes to the rope or edge and the opponent is placed 10
        // beyond it.
        if (opponentEffectNeeded) {
            // Example: facing 0 at 160 with the opponent at 165, 160 − 10 = 150 is below 156, so
            // this fighter goes to 156 and the opponent to 166.
            if (self.posX >= 156 && self.posX <= 244) {
                if (self.facing == 0) {
                    if (self.posX - 10 >= 156) {
                        self.posX = other.posX - 10;
                    } else {
                        self.posX = 156;
                        other.posX = self.posX + 10;
                    }
                } else if (self.posX + 10 <= 244) {
                    self.posX = other.posX + 10;
                } else {
                    self.posX = 244;
                    other.posX = self.posX - 10;
                }
            } else if (self.facing == 0) {
                // Outside the centre section and facing 0: squeezed at the left edge, the pair
                // goes to 36 and 46, and in the right section this fighter is kept at 266 or
                // beyond.
                if (other.posX - 10 <= 36) {
                    self.posX = 36;
                    other.posX = 46;
                } else if (self.posX > 244) {
                    if (other.posX - 10 < 266) {
                        self.posX = 266;
                        other.posX = self.posX + 10;
                    } else {
                        self.posX = other.posX - 10;
                    }
                } else {
                    self.posX = other.posX - 10;
                }
            } else if (other.posX + 10 >= 364) {
                // Facing 1 mirrors this against the right edge (364 and 354) and the 134 rope.
                self.posX = 364;
                other.posX = 354;
            } else if (self.posX < 156) {
                if (other.posX + 10 >= 134) {
                    self.posX = 134;
                    other.posX = self.posX - 10;
                } else {
                    self.posX = other.posX + 10;
                }
            } else {
                self.posX = other.posX + 10;
            }
            // The depth gap is first halved toward the opponent, then the opponent moves half of
            // what remains. Example: self 140 and opponent 136 become 138, then the opponent
            // becomes 137.
            self.posY -= (self.posY - other.posY) / 2;
            other.posY += (self.posY - other.posY) / 2;
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Action 22: attack on the downed opponent. Lines up with the opponent,
    // lunges on the first frame, and costs a downed opponent 5 energy per
    // later frame; at the end the opponent shows its last knockback frame.
    ////////////////////////////////////////////////////////////////////////
    public static void grab(Fighter self, Fighter other) {

        // This fighter stays on the opponent's depth line for the whole attack.
        self.posY = other.posY;
        if (self.step < self.grabFrames[0]) {
            self.step++;
            self.frame = self.grabFrames[self.step];
            // The first frame only sets velX toward the opponent; the end of the attack clears it.
            if (self.step == 1) {
                if (self.facing == 0) {
                    self.velX = 5;
                } else {
                    self.velX = -5;
                }
            } else if (other.action == 21) {
                // Each later frame shows the lying opponent's first counter frame and costs it 5
                // energy. With grabFrames[0] of 3, for example, that is two hits and 10 energy.
                other.step = 1;
                other.frame = other.counterFrames[other.step];
                other.energy -= 5;
            }
        } else {
            self.resetToIdle(self, other);
            self.velX = 0;
            // An opponent still lying down is left on its last knockback frame.
            if (other.action == 21) {
                other.step = other.knockbackFrames[0];
                other.frame = other.knockbackFrames[other.step];
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Action 9: hold move. Each frame the opponent either blocks or is
    // carried along (action 29); at the end a carried opponent loses 15
    // energy and is knocked back.
    ////////////////////////////////////////////////////////////////////////
    public static void knockdown(Fighter self, Fighter other) {

        // The block roll repeats every frame until the opponent is carried. An opponent already in
        // action 14 ends the hold at once, since this fighter returns to idle.
        if (self.step < self.knockdownFrames[0]) {
            self.step++;
            self.frame = self.knockdownFrames[self.step];
            // Once the opponent is in action 29 it is no longer rolled for a block; it follows
            // this fighter's step through fallenFrames, placed 10 ahead of it.
            if (other.action != 29
                    && (WWF.randomPercent() < other.defenseChance || other.action == 14)) {
                if (other.action == 14) {
                    self.resetToIdle(self, other);
                }
                other.action = 14;
                other.step = 1;
                other.frame = other.standFrames[other.step];
            } else {
                other.velX = 0;
                other.action = 29;
                other.step = self.step;
                other.frame = other.fallenFrames[other.step];
                if (self.facing == 0) {
                    other.posX = self.posX + 10;
                } else {
                    other.posX = self.posX - 10;
                }
            }
        } else {
            self.resetToIdle(self, other);
            // Only a carried opponent takes the damage. A blocking one stays in action 14 until
            // update releases it.
            if (other.action == 29) {
                other.energy -= 15;
                other.action = 17;
                other.step = 1;
                other.frame = other.knockbackFrames[other.step];
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Action 34 throw: moves both fighters frame by frame, then costs the
    // opponent 25 energy and knocks it back; an opponent thrown near the
    // right edge sets crowdVariant.
    ////////////////////////////////////////////////////////////////////////
    public static void throwSequence(Fighter self, Fighter other) {

        if (self.step < self.throwStartFrames[0]) {
            self.step++;
            // The victim mirrors this fighter's step so both tables stay frame-aligned. update has
            // no handler for its action 35, so only this handler moves it.
            other.step = self.step;
            if (self.step == 1) {
                other.action = 35;
                // At the bottom depth 151 the victim is raised 1 so this fighter can stand 1
                // deeper without passing 151.
                if (other.posY < 151) {
                    self.posY = other.posY + 1;
                } else {
                    other.posY--;
                    self.posY = other.posY + 1;
                }
                if (self.facing == 0) {
                    self.posX = other.posX - 10;
                } else {
                    self.posX = other.posX + 10;
                }
            } else if (self.step == 2) {
                // Frames 2 and 3 lift the victim 6 and move it 4 toward this fighter's facing in
                // total: −2 then +6 when facing 0.
                if (self.facing == 0) {
                    other.posX -= 2;
                } else {
                    other.posX += 2;
                }
                other.posY -= 6;
            } else if (self.step == 3) {
                if (self.facing == 0) {
                    other.posX += 6;
                } else {
                    other.posX -= 6;
                }
            }
            self.frame = self.throwStartFrames[self.step];
            other.frame = other.throwVictimFrames[other.step];
        } else {
            // The victim is lowered the 6 it was lifted, moved 12 right when facing 0 or 8 left
            // when facing 1, and knocked back from step 2 with its frame timer restarted.
            self.resetToIdle(self, other);
            other.energy -= 25;
            other.posY += 6;
            if (self.facing == 0) {
                other.posX += 12;
            } else {
                other.posX -= 8;
            }
            other.step = 2;
            other.action = 17;
            other.frame = other.knockbackFrames[other.step];
            other.actionStartTime = System.currentTimeMillis();
            // A victim landing at 358 or beyond sets crowdVariant to 1. One landing inside the
            // 134..156 band gets flinchTimer, so it is later snapped to the outer side at 134.
            if (other.posX >= 358) {
                if (WrestlingCanvas.crowdVariant != 1) {
                    WrestlingCanvas.crowdVariant = 1;
                }
            } else if (other.posX > 134 && other.posX < 156) {
                other.flinchTimer = 10;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Action 30 lift-and-drop: moves both fighters frame by frame and starts
    // the screen shake on frame 7; at the end the opponent loses 25 energy
    // and lies down (action 21).
    ////////////////////////////////////////////////////////////////////////
    public static void heavyHit(Fighter self, Fighter other) {

        // The victim, in action 31, follows this fighter's step through backFallFrames. Frames 3
        // to 5 lift it 15 and lower it 7 then 8, so its depth ends where it began. Its x moves 31
        // left when facing 0 or 27 right when facing 1.
        if (self.step < self.heavyHitFrames[0]) {
            self.step++;
            other.step = self.step;
            if (self.step == 1) {
                other.action = 31;
                if (other.posY < 151) {
                    self.posY = other.posY + 1;
                } else {
                    other.posY--;
                    self.posY = other.posY + 1;
                }
                if (self.facing == 0) {
                    self.posX = other.posX - 10;
                } else {
                    self.posX = other.posX + 10;
                }
            } else if (self.step == 2) {
                if (self.facing == 0) {
                    other.posX -= 6;
                } else {
                    other.posX += 2;
                }
            } else if (self.step == 3) {
                other.posY -= 15;
                if (self.facing == 0) {
                    self.posX -= 2;
                    other.posX -= 10;
                } else {
                    self.posX += 3;
                    other.posX += 10;
                }
            } else if (self.step == 4) {
                other.posY += 7;
                if (self.facing == 0) {
                    other.posX -= 8;
                    self.posX -= 4;
                } else {
                    self.posX += 6;
                    other.posX += 8;
                }
            } else if (self.step == 5) {
                other.posY += 8;
                if (self.facing == 0) {
                    other.posX -= 7;
                } else {
                    other.posX += 7;
                }
                // Pose 3 or 4 marks the victim in mid-air and 1 or 2 on the floor, chosen by this
                // fighter's facing.
                other.pose = (self.facing == 0) ? 4 : 3;
            } else if (self.step == 7) {
                other.pose = (self.facing == 0) ? 2 : 1;
                self.posX = (self.facing == 0) ? self.posX - 4 : self.posX + 4;
                // clampPosition keeps the victim 10 clear of an inner rope and may move this
                // fighter aside as well.
                WrestlingCanvas.shakeAmount = 8;
                clampPosition(other, self);
                WrestlingCanvas.shakeUp = true;
            }
            self.frame = self.heavyHitFrames[self.step];
            other.frame = other.backFallFrames[other.step];
        } else {
            // The energy loss comes before setRecoveryTime, so the time down uses the remaining
            // energy: 70 drops to 45, giving 4 or 5 seconds.
            self.resetToIdle(self, other);
            other.energy -= 25;
            other.step = 1;
            other.action = 21;
            setRecoveryTime(other);
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Sets how long a downed fighter stays down: 2 s with energy above 50,
    // otherwise 4 or 5 s at random; restarts actionStartTime.
    ////////////////////////////////////////////////////////////////////////
    public static void setRecoveryTime(Fighter self) {
        // update ends action 21 once the time since actionStartTime exceeds this value.
        if (self.energy > 50) {
            self.stateTimeout = 2000L;
        } else {
            self.stateTimeout = (WWF.randomPercent() > 50) ? 4000L : 5000L;
        }
        self.actionStartTime = System.currentTimeMillis();
    }

    ////////////////////////////////////////////////////////////////////////
    // Action 32 lift-and-drop: moves both fighters frame by frame and starts
    // the screen shake on frame 5; at the end the opponent loses 25 energy
    // and lies down (action 21).
    ////////////////////////////////////////////////////////////////////////
    public static void spinAttack(Fighter self, Fighter other) {

        // The victim, in action 33, follows through spinVictimFrames. It is lifted 6 then 20 and
        // lowered 9, 9 and 8, so its depth ends where it began, and it moves 34 in x toward this
        // fighter's facing.
        if (self.step < self.spinFrames[0]) {
            self.step++;
            other.step = self.step;
            if (self.step == 1) {
                other.action = 33;
                // At depth 151 the victim is raised 1 so this fighter, placed 1 deeper, stays
                // within 151.
                if (other.posY == 151) {
                    other.posY--;
                }
                self.posY = other.posY + 1;
                if (self.facing == 0) {
                    other.posX -= 2;
                    self.posX = other.posX - 10;
                } else {
                    self.posX = other.posX + 10;
                    other.posX += 2;
                }
            } else if (self.step == 2) {
                other.posY -= 6;
            } else if (self.step == 3) {
                other.posY -= 20;
                if (self.facing == 0) {
                    self.posX -= 2;
                    other.posX -= 10;
                } else {
                    self.posX += 3;
                    other.posX += 10;
                }
            } else if (self.step == 4) {
                other.posY += 9;
                if (self.facing == 0) {
                    other.posX -= 8;
                    self.posX -= 4;
                } else {
                    self.posX += 6;
                    other.posX += 8;
                }
            } else if (self.step == 5) {
                other.posY += 9;
                if (self.facing == 0) {
                    other.posX -= 7;
                } else {
                    self.posX += 4;
                    other.posX += 7;
                }
                // The screen shake starts on frame 5, and this fighter is kept off the inner
                // ropes.
                WrestlingCanvas.shakeAmount = 8;
                clampPosition(self, other);
                WrestlingCanvas.shakeUp = true;
            } else if (self.step == 6) {
                other.posY += 8;
                if (self.facing == 0) {
                    other.posX -= 7;
                } else {
                    other.posX += 7;
                    self.posX += 3;
                }
                other.pose = (self.facing == 0) ? 4 : 3;
            } else if (self.step == 8) {
                other.pose = (self.facing == 0) ? 2 : 1;
            }
            self.frame = self.spinFrames[self.step];
            other.frame = other.spinVictimFrames[other.step];
        } else {
            // The energy is taken before setRecoveryTime, as in heavyHit.
            self.resetToIdle(self, other);
            other.step = 1;
            other.energy -= 25;
            other.action = 21;
            setRecoveryTime(other);
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Keeps a fighter at least 10 inside the inner ropes (156 and 244),
    // turning it to face inward and moving the opponent aside if they
    // would overlap.
    ////////////////////////////////////////////////////////////////////////
    public static void clampPosition(Fighter self, Fighter other) {

        int margin = 10;
        // velX is cleared even when no clamp is needed.
        self.velX = 0;
        // Only a fighter from 156 to 165, or from 235 to 244, is moved. It goes to 166 or 234,
        // facing the centre. Example: at 160 it goes to 166 facing 0, and an opponent at 170 (gap
        // 4) is pushed to 176 facing 1.
        if (self.posX < 156 + margin && self.posX >= 156) {
            self.posX = 156 + margin;
            self.facing = 0;
            if (WWF.abs(self.posX - other.posX) < 10) {
                other.posX = self.posX + 10;
                other.facing = 1;
            }
        } else if (self.posX > 244 - margin && self.posX <= 244) {
            self.posX = 244 - margin;
            self.facing = 1;
            if (WWF.abs(self.posX - other.posX) < 10) {
                other.posX = self.posX - 10;
                other.facing = 0;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Action 36 slam: moves the opponent frame by frame, then costs it 20
    // energy and knocks it back.
    ////////////////////////////////////////////////////////////////////////
    public static void bodySlam(Fighter self, Fighter other) {

        // The victim, in action 33, follows through slamVictimFrames. Over frames 2 to 6 it is
        // lifted 14 and lowered 10, and moves 22 in x toward this fighter's facing. Unlike the
        // throws, this fighter's x is not set on frame 1.
        if (self.step < self.slamFrames[0]) {
            self.step++;
            other.step = self.step;
            if (self.step == 1) {
                other.action = 33;
                if (other.posY < 151) {
                    self.posY = other.posY + 1;
                } else {
                    other.posY--;
                    self.posY = other.posY + 1;
                }
            } else if (self.step == 2) {
                other.posY -= 6;
            } else if (self.step < 5) {
                if (self.step == 3) {
                    other.posY -= 8;
                }
                if (self.facing == 0) {
                    other.posX += 4;
                } else {
                    other.posX -= 4;
                }
            } else if (self.step < 7) {
                other.posY += 5;
                if (self.facing == 0) {
                    other.posX += 7;
                } else {
                    other.posX -= 7;
                }
            }
            self.frame = self.slamFrames[self.step];
            other.frame = other.slamVictimFrames[other.step];
        } else {
            // The end lowers the victim 6 more and moves it 12 (facing 0) or 8 (facing 1) further,
            // then knocks it back.
            self.resetToIdle(self, other);
            other.energy -= 20;
            other.posY += 6;
            if (self.facing == 0) {
                other.posX += 12;
            } else {
                other.posX -= 8;
            }
            other.step = 2;
            other.action = 17;
            other.frame = other.knockbackFrames[other.step];
            other.actionStartTime = System.currentTimeMillis();
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Action 12: plays the dodge frames; while the action lasts, a standing
    // opponent is either hit for 15 energy or blocks.
    ////////////////////////////////////////////////////////////////////////
    public static void blockCounter(Fighter self, Fighter other) {

        if (self.step < self.dodgeFrames[0]) {
            self.step++;
            self.frame = self.dodgeFrames[self.step];
            // Only when facing 0 does the fighter shift 6 right on the first frame; it shifts 6
            // back at the end, so its x is unchanged afterwards.
            if (self.step == 1 && self.facing == 0) {
                self.posX += 6;
            }
        } else {
            if (self.facing == 0) {
                self.posX -= 6;
            }
            self.resetToIdle(self, other);
        }
        // The hit roll repeats on every call while action is still 12, against an opponent in
        // actions 0..14. The call that returns to idle does not roll, since action is already 0.
        if (self.action == 12 && other.action <= 14) {
            if (WWF.randomPercent() > other.defenseChance && other.action != 14) {
                other.step = 1;
                other.energy -= 15;
                // An opponent within 2 of an inner rope (156..158 or 242..244) takes action 27
                // with dodgedFrames instead of 16 with hurtFrames.
                if (other.posX >= 242 && other.posX <= 244
                        || other.posX >= 156 && other.posX <= 158) {
                    other.action = 27;
                    other.frame = other.dodgedFrames[other.step];
                } else {
                    other.action = 16;
                    other.frame = other.hurtFrames[other.step];
                }
            } else {
                // pushBack puts the opponent in block and separates the pair by 8.
                pushBack(self, other);
                other.step = 2;
                other.frame = other.standFrames[other.step];
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Actions 6, 7 and 11: advances the strike frames; on the last frame,
    // if the opponent is in range, it is hit for 15 energy (hurt, rope
    // reaction or knockback) or blocks.
    ////////////////////////////////////////////////////////////////////////
    public static void strikeAttack(Fighter self, Fighter other) {

        // Each action has its own table: 7 uses backJumpFrames, 6 dashFrames and 11 kickFrames.
        if (self.action == 7 && self.step < self.backJumpFrames[0]
                || self.action == 6 && self.step < self.dashFrames[0]
                || self.action == 11 && self.step < self.kickFrames[0]) {
            self.step++;
            if (self.action == 7) {
                self.frame = self.backJumpFrames[self.step];
            } else if (self.action == 6) {
                self.frame = self.dashFrames[self.step];
            } else {
                self.frame = self.kickFrames[self.step];
            }
        } else {
            self.resetToIdle(self, other);
        }
        // The hit is tested on the call whose shown frame equals the last entry of the action's
        // table; the call after that returns to idle.
        if (self.action == 7 || self.action == 6 || self.action == 11) {
            if (self.action == 7 && self.frame == self.backJumpFrames[self.backJumpFrames[0]]
                    || self.action == 6 && self.frame == self.dashFrames[self.dashFrames[0]]
                    || self.action == 11 && self.frame == self.kickFrames[self.kickFrames[0]]) {
                // Range is under 16 in x and 5 in depth, against an opponent in actions 0..14.
                // Whether it lands or is blocked, this fighter is first placed 10 from the
                // opponent on its line.
                if (WWF.abs(self.posX - other.posX) < 16
                        && WWF.abs(self.posY - other.posY) < 5
                        && other.action <= 14) {
                    if (self.facing == 0) {
                        self.posX = other.posX - 10;
                    } else {
                        self.posX = other.posX + 10;
                    }
                    self.posY = other.posY;
                    if (WWF.randomPercent() > other.defenseChance && other.action != 14) {
                        if (WWF.abs(self.posX - other.posX) > 10) {
                            if (self.facing == 0) {
                                other.posX = self.posX + 10;
                            } else {
                                other.posX = self.posX - 10;
                            }
                        }
                        other.step = 1;
                        other.energy -= 15;
                        // The test uses energy after the 15 is taken. Below 66, or in the middle
                        // of actions 1..13, the opponent is knocked back. Otherwise it takes 16
                        // away from the inner ropes, or 27 at 156..158 or 242..244. Example: 90
                        // energy, idle, at 157 drops to 75 and takes 27.
                        if (other.energy < 66 || other.action > 0 && other.action < 14) {
                            other.action = 17;
                            other.frame = other.knockbackFrames[other.step];
                        } else if (other.posX < 242 || other.posX > 244)  {
                            if (other.posX < 156 || other.posX > 158) {
                                other.action = 16;
                                other.frame = other.hurtFrames[other.step];
                            } else {
                                other.action = 27;
                                other.frame = other.dodgedFrames[other.step];
                            }
                        } else {
                            other.action = 27;
                            other.frame = other.dodgedFrames[other.step];
                        }
                    } else {
                        pushBack(self, other);
                    }
                }
            }
        }
        // Any blocking opponent shows standFrames step 2, whether it blocked on this call or
        // earlier.
        if (other.action == 14) {
            other.step = 2;
            other.frame = other.standFrames[other.step];
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Actions 8 and 10: advances the strike frames; on the last frame, if
    // the opponent is within 25 in the same ring section, it is hit for 20
    // energy or blocks.
    ////////////////////////////////////////////////////////////////////////
    public static void hookAttack(Fighter self, Fighter other) {

        if (self.action == 8 && self.step < self.chopFrames[0]
                || self.action == 10 && self.step < self.hookFrames[0]) {
            self.step++;
            if (self.action == 8) {
                self.frame = self.chopFrames[self.step];
            } else {
                self.frame = self.hookFrames[self.step];
            }
        } else {
            self.resetToIdle(self, other);
        }
        if (self.action == 8 || self.action == 10) {
            if (self.action == 8 && self.frame == self.chopFrames[self.chopFrames[0]]
                    || self.action == 10 && self.frame == self.hookFrames[self.hookFrames[0]]) {
                // Range is under 25 in x and 5 in depth, and both fighters must be in one section:
                // both below 156, both above 244, or both in 156..244. A hook therefore never
                // lands across a rope.
                if (WWF.abs(self.posX - other.posX) < 25
                        && WWF.abs(self.posY - other.posY) < 5
                        && other.action <= 14
                        && (self.posX < 156 && other.posX < 156
                        || self.posX > 244 && other.posX > 244
                        || self.posX >= 156 && self.posX <= 244
                        && other.posX >= 156 && other.posX <= 244)) {
                    self.posY = other.posY;
                    // Here a roll below defenseChance blocks, the reverse of the comparison in the
                    // other strikes.
                    if (WWF.randomPercent() < other.defenseChance || other.action == 14) {
                        pushBack(self, other);
                    } else {
                        other.step = 1;
                        // Energy is tested before the 20 is taken. At 66 or more, and not in
                        // actions 1..13, the opponent gets a standing reaction; otherwise it is
                        // knocked back.
                        if (other.energy >= 66 && (other.action <= 0 || other.action >= 14)) {
                            if (other.posX >= 242 && other.posX <= 244
                                    || other.posX >= 156 && other.posX <= 158) {
                                // At an inner rope an opponent more than 16 away is pulled to 16
                                // from this fighter.
                                if (WWF.abs(self.posX - other.posX) > 16) {
                                    if (self.facing == 0) {
                                        other.posX = self.posX + 10 + 6;
                                    } else {
                                        other.posX = self.posX - 10 - 6;
                                    }
                                }
                                // Action 10 from a superstar other than 1 gives codes 27 or 16.
                                // Action 8, or superstar 1, gives 28 or 15.
                                if (self.action != 8 && self.superstar != 1) {
                                    other.action = 27;
                                    other.frame = other.dodgedFrames[other.step];
                                } else {
                                    other.action = 28;
                                    other.frame = other.blockedFrames[other.step];
                                }
                            } else if (self.action != 8 && self.superstar != 1) {
                                other.action = 16;
                                other.frame = other.hurtFrames[other.step];
                            } else {
                                other.action = 15;
                                other.frame = other.punchFrames[other.step];
                            }
                        } else {
                            other.action = 17;
                            other.frame = other.knockbackFrames[other.step];
                        }
                        // Damage follows the choice of reaction, so an opponent at 70 takes a
                        // standing reaction and drops to 50.
                        other.energy -= 20;
                    }
                }
            }
        }
        // Unlike strikeAttack, a blocking opponent here shows standFrames step 1.
        if (other.action == 14) {
            other.step = 1;
            other.frame = other.standFrames[other.step];
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Action 5 charge: runs 8 per tick in the facing direction, stumbling
    // into knockback on hitting the ropes; on the last frame an opponent in
    // range loses 30 energy and is knocked back, or blocks and this fighter
    // stumbles instead.
    ////////////////////////////////////////////////////////////////////////
    public static void clinch(Fighter self, Fighter other) {

        boolean decelerated = false;
        if (self.step < self.clinchFrames[0]) {
            self.step++;
            self.frame = self.clinchFrames[self.step];
        } else if (self.step == self.clinchFrames[0]) {
            // The call after the last frame returns to idle and clears dashStep, so the movement
            // below is skipped.
            self.resetToIdle(self, other);
            self.dashStep = 0;
        }
        if (self.action != 0) {
            if (self.dashStep == 0) {
                // The direction is fixed on the first moving call: +8 when facing 0, −8 when
                // facing 1.
                self.dashStep = (self.facing == 0) ? 8 : -8;
            }
            self.posX += self.dashStep;
            // Running into a rope band ends the charge in this fighter's own knockback from step
            // 2. Moving right, it stops at 131 or 244; moving left, at 156 or 269. Example: moving
            // right from 130 gives 138, inside 134..156, so it ends at 131.
            if (self.posX > 134 && self.posX < 156) {
                if (self.dashStep == 8) {
                    self.posX = 131;
                } else {
                    self.posX = 156;
                }
                decelerated = true;
            } else if (self.posX > 244 && self.posX < 266) {
                if (self.dashStep == 8) {
                    self.posX = 244;
                } else {
                    self.posX = 269;
                }
                decelerated = true;
            } else if (self.posX < 36) {
                // The ring edges 36 and 364 stop the position without ending the charge.
                self.posX = 36;
            } else if (self.posX > 364) {
                self.posX = 364;
            }
            if (decelerated) {
                self.action = 17;
                self.step = 2;
                self.frame = self.knockbackFrames[self.step];
                self.dashStep = 0;
            }
            // Charging past the opponent turns both fighters to face each other.
            if (self.facing == 0 && self.posX > other.posX) {
                self.facing = 1;
                other.facing = 0;
            } else if (self.facing == 1 && self.posX < other.posX) {
                self.facing = 0;
                other.facing = 1;
            }
        }
        // The hit is tested only while action is still 5 and the shown frame is the table's last
        // entry, with a window of under 27 in x and 5 in depth.
        if (self.action == 5 && self.frame == self.clinchFrames[self.clinchFrames[0]]) {
            if (WWF.abs(self.posX - other.posX) < 27
                    && WWF.abs(self.posY - other.posY) < 5
                    && other.action <= 14) {
                self.posY = other.posY;
                // An opponent more than 23 away is pulled to 23.
                if (WWF.abs(self.posX - other.posX) > 23) {
                    if (self.facing == 0) {
                        other.posX = self.posX + 10 + 13;
                    } else {
                        other.posX = self.posX - 10 - 13;
                    }
                }
                self.dashStep = 0;
                // The block threshold is halved here: defenseChance 48 blocks only rolls at or
                // below 24. On a block this fighter stumbles into knockback from step 2.
                if (WWF.randomPercent() > other.defenseChance / 2 && other.action != 14) {
                    other.action = 17;
                    other.step = 1;
                    other.frame = other.knockbackFrames[other.step];
                    other.energy -= 30;
                } else {
                    self.action = 17;
                    self.step = 2;
                    self.frame = self.knockbackFrames[self.step];
                    other.action = 14;
                }
            }
        }
        if (other.action == 14) {
            other.step = 2;
            other.frame = other.standFrames[other.step];
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Moves a hurt fighter 4 backwards, keeping it inside the ring sections,
    // and pushes the opponent along if they would overlap.
    ////////////////////////////////////////////////////////////////////////
    public static void pushApart(Fighter self, Fighter other) {

        // The fighter moves 4 away from the side it faces. If that lands in a rope band, it is
        // held at the edge of the rope on the side it came from. Example: facing 0 at 158 moves to
        // 154 and is held at 156.
        self.posX += (self.facing == 0) ? -4 : 4;
        if (self.posX < 36) {
            self.posX = 36;
        } else if (self.posX > 134 && self.posX < 156) {
            if (self.facing == 0) {
                self.posX = 156;
            } else {
                self.posX = 134;
            }
        } else if (self.posX > 244 && self.posX < 266) {
            if (self.facing == 0) {
                self.posX = 266;
            } else {
                self.posX = 244;
            }
        } else if (self.posX > 364) {
            self.posX = 364;
        }
        // An opponent left within 10 is pushed to 10 on the facing side.
        if (WWF.abs(self.posX - other.posX) < 10) {
            if (self.facing == 0) {
                other.posX = self.posX + 10;
            } else {
                other.posX = self.posX - 10;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Action 17: plays the knockback frames, sliding the fighter back 8 on
    // frames 2 and 3 and starting the screen shake on the next-to-last
    // frame; at the end the fighter lies down (action 21).
    ////////////////////////////////////////////////////////////////////////
    public static void knockback(Fighter self, Fighter other) {

        boolean moved = false;
        // Every step but 2 simply advances. At step 2 the fighter stays on 2 while its slide is
        // heading into or through a rope band, so it slides across the rope before reaching step
        // 3.
        if (self.step < self.knockbackFrames[0]) {
            if (self.step != 2) {
                self.step++;
                moved = true;
            }
            // Example: facing 0 from 160, step 2 repeats at 152, 144, 136 and 128, then step 3
            // slides to 120.
            if (!moved) {
                if (self.facing == 0 && self.posX - 8 < 156 && self.posX > 134
                        || self.facing == 1 && self.posX + 8 > 244 && self.posX < 266) {
                    self.step = 2;
                } else {
                    self.step = 3;
                }
            }
            if (self.step == 2 || self.step == 3) {
                if (self.facing == 0) {
                    // Facing 0 slides 8 left unless that passes 36, and not while x is from 244 to
                    // 273. Facing 1 slides 8 right if x is above 156 or the slide stays at or
                    // below 134, and is held at 364 at the right edge.
                    if (self.posX - 8 >= 36 && self.posX < 244 || self.posX - 8 >= 266) {
                        self.posX -= 8;
                    }
                } else if (self.posX + 8 < 364) {
                    if (self.posX > 156 || self.posX + 8 <= 134) {
                        self.posX += 8;
                    }
                } else {
                    self.posX = 364;
                }
            } else if (self.step == 4) {
                // Step 4 settles a fighter that slid out of the centre section: x from 120 to 155
                // becomes 120, and x from 245 to 280 becomes 280. resolveOverlap then clears any
                // rope band.
                if (self.posX < 156 && self.posX >= 120) {
                    self.posX = 120;
                } else if (self.posX > 244 && self.posX <= 280) {
                    self.posX = 280;
                }
                resolveOverlap(self, other);
            }
            // clampPosition here turns a fighter that lands just inside an inner rope to face the
            // centre and moves the opponent aside.
            if (self.step == self.knockbackFrames[0] - 1) {
                WrestlingCanvas.shakeAmount = 8;
                WrestlingCanvas.shakeUp = true;
                clampPosition(self, other);
            }
        } else {
            // After the last frame the fighter lies down on its last knockback frame, with pose 2
            // or 1 and a fresh recovery time.
            self.pose = (self.facing == 0) ? 2 : 1;
            self.action = 21;
            self.step = self.knockbackFrames[0];
            setRecoveryTime(self);
        }
        self.frame = self.knockbackFrames[self.step];
        // Any knockback reaching 358 or beyond sets crowdVariant to 1.
        if (self.posX >= 358) {
            if (WrestlingCanvas.crowdVariant != 1) {
                WrestlingCanvas.crowdVariant = 1;
            }
        }
        // Outside the centre section flinchTimer is set on every step except 3, so a later
        // resolveOverlap snaps toward the outer side.
        if (self.posX > 244 || self.posX < 156) {
            if (self.step != 3) {
                self.flinchTimer = 10;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Action 26: plays the fall frames, then starts getting up (action 18),
    // moving the fighter off x 276 or 124.
    ////////////////////////////////////////////////////////////////////////
    public static void fallBack(Fighter self, Fighter other) {

        if (self.step < self.fallFrames[0]) {
            self.step++;
            self.frame = self.fallFrames[self.step];
        } else {
            self.action = 18;
            self.step = 1;
            self.frame = self.getUpFrames[self.step];
            // A fighter lying exactly at 276 or 124 stands up against the rope at 266 or 134.
            if (self.posX == 276) {
                self.posX = 266;
            } else if (self.posX == 124) {
                self.posX = 134;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Ends lying down: switches to action 26 while the opponent is in
    // action 25, otherwise starts getting up (action 18), moving the fighter
    // off x 276 or 124.
    ////////////////////////////////////////////////////////////////////////
    public static void getUp(Fighter self, Fighter other) {

        self.pose = 0;
        self.step = 1;
        // While the opponent is pinning (action 25), getting up becomes action 26. closeIn then
        // sees the fighter is no longer in 21 and backs off.
        if (other.action == 25) {
            self.action = 26;
            self.frame = self.fallFrames[self.step];
        } else {
            self.action = 18;
            self.frame = self.getUpFrames[self.step];
            if (self.posX == 276) {
                self.posX = 266;
            } else if (self.posX == 124) {
                self.posX = 134;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Action 18: plays the get-up frames, then returns to idle and keeps a
    // gap of 14 to the opponent; fighters on the same line are moved
    // 6 apart vertically.
    ////////////////////////////////////////////////////////////////////////
    public static void recoverPosition(Fighter self, Fighter other) {

        // gap widens the usual spacing of 10 to 14 once the fighter is up.
        int gap = 4;
        if (self.step < self.getUpFrames[0]) {
            self.step++;
            self.frame = self.getUpFrames[self.step];
        } else {
            self.pose = 0;
            self.resetToIdle(self, other);
            // When they end closer than 14, the three range tests decide whether the opponent can
            // move 14 from this fighter without entering a rope band or passing an edge; otherwise
            // this fighter moves 14 from the opponent.
            if (WWF.abs(self.posX - other.posX) < 10 + gap) {
                if (other.facing == 1) {
                    if (other.posX - 10 - gap <= 266
                            && (other.posX - 10 - gap < 156 || other.posX >= 244)
                            && (other.posX - 10 - gap < 36 || other.posX >= 156)) {
                        other.posX = self.posX + 10 + gap;
                    } else {
                        self.posX = other.posX - 10 - gap;
                    }
                } else if (other.posX + 10 + gap > 134
                        && (other.posX + 10 + gap > 244 || other.posX <= 156)
                        && (other.posX <= 244 || other.posX + 10 + gap > 364)) {
                    other.posX = self.posX - 10 - gap;
                } else {
                    self.posX = other.posX + 10 + gap;
                }
            }
        }
        // This depth separation runs on every get-up frame, not only at the end: fighters within 5
        // in depth move 3 apart each way, kept within 116..151. Example: both at 150 give 147 and
        // 153, and 153 is over 151, so they become 145 and 151.
        if (WWF.abs(self.posY - other.posY) < 5) {
            if (other.posY < self.posY) {
                self.posY += 3;
                other.posY -= 3;
            } else {
                self.posY -= 3;
                other.posY += 3;
            }
            if (self.posY < 116) {
                self.posY = 116;
                other.posY = self.posY + 6;
            } else if (other.posY < 116) {
                other.posY = 116;
                self.posY = other.posY + 6;
            } else if (self.posY > 151) {
                self.posY = 151;
                other.posY = self.posY - 6;
            } else if (other.posY > 151) {
                other.posY = 151;
                self.posY = other.posY - 6;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Action 40: while countdown is running, puts the opponent into action
    // 38 and plays the taunt frames, holding the last one.
    ////////////////////////////////////////////////////////////////////////
    public static void celebrate(Fighter self, Fighter other) {

        if (WWF.countdown != 0) {
            // The opponent's step is reset only when it is not already in 38, so its finisher loop
            // is not restarted on each call.
            if (other.action != 38) {
                other.action = 38;
                other.step = 1;
                other.frame = other.finisherFrames[other.step];
            }
            if (self.step < self.tauntFrames[0]) {
                self.step++;
                self.frame = self.tauntFrames[self.step];
            } else {
                self.frame = self.tauntFrames[self.step];
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Resets the action to idle, sets step to 1 and frame to 0, and calls
    // resolveOverlap so a fighter left between the ropes is moved out.
    ////////////////////////////////////////////////////////////////////////
    public final void resetToIdle(Fighter self, Fighter other) {
        self.action = 0;
        self.step = 1;
        self.frame = 0;
        // Any handler ending here may also move the opponent through resolveOverlap.
        Fighter.resolveOverlap(self, other);
    }

    ////////////////////////////////////////////////////////////////////////
    // Per-tick update: reads input or runs the AI, regenerates energy and
    // advances the current action once its frame time has passed; requests
    // a redraw when anything changed.
    ////////////////////////////////////////////////////////////////////////
    public static void update(Fighter self, Fighter other) {
        boolean active;
        boolean elapsed50;
        boolean elapsed100;
        boolean elapsed200;
        boolean elapsed750;

        active = false;
        // All four flags measure from the same actionStartTime. Each branch uses the interval for
        // its action: 50 ms for most moves, 100 ms for reactions and action 9, 200 ms for 40 and
        // 750 ms for the block.
        elapsed50  = System.currentTimeMillis() - self.actionStartTime > 50;
        elapsed100 = System.currentTimeMillis() - self.actionStartTime > 100;
        elapsed200 = System.currentTimeMillis() - self.actionStartTime > 200;
        elapsed750 = System.currentTimeMillis() - self.actionStartTime > 750;
        // 160 caps depth beyond the 151 that walking allows, for positions set directly by the
        // moves.
        if (self.posY > 160) {
            self.posY = 160;
        }
        // With countdown at 0, nothing updates, including energy and frames.
        if (WWF.countdown == 0) {
            return;
        } else {
            // No new decision is made once either fighter is in action 40. think runs on every
            // call, while chooseAction waits for the 50 ms interval.
            if (self.action != 40 && other.action != 40) {
                if (self.superstar == WrestlingCanvas.leftIndex) {
                    think(self, other);
                } else {
                    if (elapsed50) {
                        chooseAction(self, other);
                    }
                }
            }

            // Regenerate energy every 800 ms for the rightIndex superstar,
            // or every 266 ms while lying down (action 21)
            active =
                    System.currentTimeMillis() - self.regenTime > 800
                    && self.superstar == WrestlingCanvas.rightIndex
                    || self.action == 21
                    && System.currentTimeMillis() - self.regenTime > 266;
            // Energy stops at 200. A standing rightIndex fighter gains a point every 800 ms, and
            // any fighter lying down gains one every 266 ms.
            if (active && self.energy < 200) {
                self.energy++;
                self.regenTime = System.currentTimeMillis();
            }
            active = false;
            // Idle re-faces the opponent and calls resetToIdle on every call, which also moves a
            // fighter out of a rope band.
            if (self.action == 0) {
                self.velX = 0;
                self.facing = (self.posX < other.posX) ? 0 : 1;
                self.resetToIdle(self, other);
                // Each 50 ms interval of idling counts as a frame and asks for a redraw.
                if (elapsed50 || self.step == 0) {
                    if (self.superstar == WrestlingCanvas.leftIndex) {
                        self.idleCounter++;
                    }
                    if (self.idleCounter > 8) {
                        if (self.energy < 200) {
                            self.energy++;
                        }
                        self.idleCounter = 0;
                    }
                    active = true;
                }
            } else if (self.action == 14) {
                // A block lasts 750 ms. Then the fighter is idle, and for the leftIndex superstar
                // keyAction is cleared.
                if (elapsed750 || self.step == 0) {
                    self.action = 0;
                    self.step = 1;
                    self.frame = 0;
                    active = true;
                    if (self.superstar == WrestlingCanvas.leftIndex) {
                        WrestlingCanvas.keyAction = -1;
                    }
                }
            } else if (self.action == 9) {
                // The hold (action 9) advances every 100 ms.
                if (elapsed100 || self.step == 0) {
                    knockdown(self, other);
                    active = true;
                }
            } else if (self.action == 16
                    || self.action == 27
                    || self.action == 15
                    || self.action == 28) {
                if (elapsed100 || self.step == 0) {
                    // The nested tests pick the table of the current reaction (16 hurtFrames, 27
                    // dodgedFrames, 15 punchFrames, 28 blockedFrames). They advance one step per
                    // 100 ms and return to idle once step reaches the table's end.
                    if (self.action != 16 || self.step >= self.hurtFrames[0]) {
                        if (self.action != 27 || self.step >= self.dodgedFrames[0]) {
                            if (self.action != 15 || self.step >= self.punchFrames[0]) {
                                if (self.action != 28 || self.step >= self.blockedFrames[0]) {
                                    self.resetToIdle(self, other);
                                } else {
                                    self.step++;
                                    self.frame = self.blockedFrames[self.step];
                                }
                            } else {
                                self.step++;
                                self.frame = self.punchFrames[self.step];
                            }
                        } else {
                            self.step++;
                            self.frame = self.dodgedFrames[self.step];
                        }
                    } else {
                        self.step++;
                        self.frame = self.hurtFrames[self.step];
                    }
                    // Reactions 16 and 15 push the fighter back on steps 2 and 3.
                    if ((self.step == 2 || self.step == 3)
                            && (self.action == 16 || self.action == 15)) {
                        pushApart(self, other);
                    }
                    active = true;
                }
            } else if (self.action == 21) {
                // The lie lasts stateTimeout milliseconds from the actionStartTime that
                // setRecoveryTime set.
                if (System.currentTimeMillis() - self.actionStartTime > self.stateTimeout
                        || self.step == 0) {
                    getUp(self, other);
                    active = true;
                } else {
                    // Keep redrawing while the screen is scrolling
                    if (System.currentTimeMillis() - self.actionStartTime > 50
                            && WrestlingCanvas.shakeAmount > 0) {
                        WrestlingCanvas.needsRedraw = true;
                    }
                }
            } else if (self.action == 40) {
                if (elapsed200 || self.step == 0) {
                    celebrate(self, other);
                    active = true;
                }
            } else if (elapsed50 || self.step == 0) {
                // Every other action advances every 50 ms, or at once when step is 0.
                active = true;
                if (self.action == 1) {
                    moveWithInput(4, self, other);
                } else if (self.action == 2) {
                    moveWithInput(6, self, other);
                } else if (self.action == 3) {
                    moveWithInput(2, self, other);
                } else if (self.action == 4) {
                    moveWithInput(8, self, other);
                } else if (self.action == 12) {
                    blockCounter(self, other);
                } else if (self.action == 32) {
                    spinAttack(self, other);
                } else if (self.action == 34) {
                    throwSequence(self, other);
                } else if (self.action == 36) {
                    bodySlam(self, other);
                } else if (self.action == 30) {
                    heavyHit(self, other);
                } else if (self.action == 25) {
                    closeIn(self, other);
                } else if (self.action == 26) {
                    fallBack(self, other);
                } else if (self.action == 7 || self.action == 6 || self.action == 11) {
                    strikeAttack(self, other);
                } else if (self.action == 13) {
                    tryGrab(self, other);
                } else if (self.action == 22) {
                    grab(self, other);
                } else if (self.action == 8 || self.action == 10) {
                    hookAttack(self, other);
                } else if (self.action == 5) {
                    clinch(self, other);
                } else if (self.action == 17) {
                    knockback(self, other);
                } else if (self.action == 18) {
                    recoverPosition(self, other);
                } else if (self.action == 38) {
                    taunt(self, other);
                } else if (self.action == 19) {
                    advanceStep(self, other);
                } else if (self.action == 20) {
                    retreatStep(self, other);
                } else {
                    // No handler here for the victim codes 29, 31, 33 and 35; only the attacker's
                    // handler moves them.
                    active = false;
                }
            }
            // Walking and idle fighters re-face the opponent after the move.
            if (self.action <= 4) {
                self.facing = (self.posX < other.posX) ? 0 : 1;
            }
            // A handled frame clears WWF.pendingKey, asks for a redraw and restarts the frame
            // timer.
            if (active) {
                WWF.pendingKey = -1;
                WrestlingCanvas.needsRedraw = true;
                self.actionStartTime = System.currentTimeMillis();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Computer opponent decision for an idle fighter: attacks a downed or
    // standing opponent in range when the aggression roll succeeds,
    // otherwise may walk toward the opponent based on cautionChance.
    ////////////////////////////////////////////////////////////////////////
    public static void chooseAction(Fighter self, Fighter other) {

        boolean committed = false;
        boolean marginal = false;
        // While introStage is below 3, both the AI and keypad input wait.
        if (WWF.introStage < 3) {
            return;
        }
        // Only an idle fighter decides. committed records that an attack or depth walk was chosen,
        // so the later checks are skipped.
        if (self.action == 0) {
            // The attack roll needs the opponent under 22 in x and 5 in depth, and a roll at or
            // below aggression.
            if (!committed
                    && WWF.abs(self.posX - other.posX) < 22
                    && WWF.abs(self.posY - other.posY) < 5
                    && WWF.randomPercent() <= self.aggression) {
                if (other.action == 21) {
                    // The inner test repeats the outer one and also requires empty hands
                    // (targetSlot −1).
                    if (other.action == 21 && self.targetSlot == -1
                            && WWF.abs(self.posY - other.posY) <= 5) {
                        self.resolveEdges(self, other);
                        // A lying opponent with more than 10 energy is attacked (22) from 10 away
                        // on a roll below 80. Otherwise, or at 10 energy or less, the pin (25)
                        // starts and is timed from now.
                        if (other.energy > 10 && WWF.randomPercent() < 80) {
                            if (self.facing == 0) {
                                self.posX = other.posX - 10;
                            } else {
                                self.posX = other.posX + 10;
                            }
                            self.action = 22;
                        } else {
                            self.action = 25;
                            self.grabTime = System.currentTimeMillis();
                        }
                        self.step = 0;
                    }
                } else if (other.action < 14) {
                    // resolveEdges can run twice here, and each call may move both fighters and
                    // reset their facing.
                    self.resolveEdges(self, other);
                    self.posY = other.posY;
                    // Near the top depth (below 121), or at the bottom (above 146) in the centre
                    // section when this fighter was the one snapped, the hold (9) is chosen, with
                    // both placed 1 apart on that edge.
                    if (self.posY < 121
                            || self.resolveEdges(self, other) == 2
                            && self.posY > 146
                            && self.posX >= 156
                            && self.posX <= 244) {
                        self.action = 9;
                        if (self.posY < 121) {
                            self.posY = 117;
                            other.posY = 116;
                        } else {
                            self.posY = 151;
                            other.posY = 150;
                        }
                    } else {
                        // Otherwise a roll below 30 within 15 picks chooseStrike, then a roll
                        // below 60 picks chooseHeadRange, and the rest go to chooseAttack.
                        if (WWF.randomPercent() < 30
                                && WWF.abs(self.posX - other.posX) < 15) {
                            chooseStrike(self, other);
                        } else if (WWF.randomPercent() < 60) {
                            chooseHeadRange(self, other);
                        } else {
                            chooseAttack(self, other);
                        }
                    }
                    self.step = 0;
                }
                if (self.action != 0) {
                    committed = true;
                }
            }
            // Without an attack, a depth gap of 5 or more may start a walk down (4) or up (3)
            // toward the opponent, on a roll at or below cautionChance.
            if (!committed && WWF.abs(self.posY - other.posY) >= 5
                    && WWF.randomPercent() <= self.cautionChance) {
                self.action = (self.posY <= other.posY - 5) ? 4 : 3;
                committed = true;
            }
            // Then an x gap above 10 may start a walk right (2) or left (1) on a second roll.
            if (!committed && WWF.abs(self.posX - other.posX) > 10
                    && WWF.randomPercent() <= self.cautionChance) {
                self.action = (self.posX < other.posX - 10) ? 2 : 1;
                marginal = true;
            }
            // step 0 makes update run the new action on its next call without waiting.
            if (self.action != 0) {
                self.step = 0;
            }
            // Action 7 against an opponent at an inner rope becomes a rope move. The opponent is
            // snapped onto the rope and this fighter is placed 10 inward, facing it. Controller 1
            // then uses 6, and every other superstar holds (9).
            if (self.action == 7) {
                if ((other.posX >= 156 && other.posX < 161
                        || other.posX > 239 && other.posX <= 244)
                        && self.posX > 156
                        && self.posX < 244) {
                    self.posY = other.posY;
                    if (other.posX >= 156 && other.posX < 161) {
                        other.posX = 156;
                        other.facing = 0;
                        self.posX = other.posX + 10;
                        self.facing = 1;
                    } else {
                        other.posX = 244;
                        other.facing = 1;
                        self.posX = other.posX - 10;
                        self.facing = 0;
                    }
                    self.action = (self.superstar == 1) ? 6 : 9;
                } else {
                    self.action = 7;
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Snaps the opponent, or failing that this fighter, onto a nearby rope
    // or ring edge and lines the two up 10 apart facing each other.
    // Returns 1 if the opponent was snapped, 2 if this fighter was, else 0.
    ////////////////////////////////////////////////////////////////////////
    public final byte resolveEdges(Fighter self, Fighter other) {
        byte snapped;

        // Snap zones lie within 5 inside each boundary: 36, 134, 156, 244, 266 and 364. Example:
        // an opponent at 242 snaps to 244 and the result is 1; this fighter, at 220, is then
        // placed at 234 facing 0.
        snapped = 1;
        if (other.posX < 41) {
            other.posX = 36;
        } else if (other.posX > 129 && other.posX <= 134) {
            other.posX = 134;
        } else if (other.posX >= 156 && other.posX < 161) {
            other.posX = 156;
        } else if (other.posX > 239 && other.posX <= 244) {
            other.posX = 244;
        } else if (other.posX >= 266 && other.posX < 271) {
            other.posX = 266;
        } else if (other.posX > 359) {
            other.posX = 364;
        } else {
            snapped = 2;
        }
        // This fighter is tested only when the opponent was not snapped.
        if (snapped != 1) {
            if (self.posX < 41) {
                self.posX = 36;
            } else if (self.posX > 129 && self.posX <= 134) {
                self.posX = 134;
            } else if (self.posX >= 156 && self.posX < 161) {
                self.posX = 156;
            } else if (self.posX > 239 && self.posX <= 244) {
                self.posX = 244;
            } else if (self.posX >= 266 && self.posX < 271) {
                self.posX = 266;
            } else if (self.posX > 359) {
                self.posX = 364;
            } else {
                snapped = 0;
            }
        }
        // After any snap both fighters face each other, and the one not snapped is placed 10 from
        // the one that was.
        if (snapped != 0) {
            if (self.posX > other.posX) {
                self.facing = 1;
                other.facing = 0;
                if (snapped == 2) {
                    other.posX = self.posX - 10;
                } else {
                    self.posX = other.posX + 10;
                }
            } else {
                self.facing = 0;
                other.facing = 1;
                if (snapped == 2) {
                    other.posX = self.posX + 10;
                } else {
                    self.posX = other.posX - 10;
                }
            }
        }
        return snapped;
    }

    ////////////////////////////////////////////////////////////////////////
    // Close-range move selector: picks action 6, 7 or 10 from the edge
    // snapped by resolveEdges and the superstar.
    ////////////////////////////////////////////////////////////////////////
    public static void chooseStrike(Fighter self, Fighter other) {

        byte policy;

        // The call can move both fighters before the move is chosen, and this fighter is then put
        // on the opponent's line.
        policy = self.resolveEdges(self, other);
        self.posY = other.posY;
        // Result 1 means the opponent is on an edge, and superstar 0 then uses 10 from 13 away.
        // Result 2 means this fighter is on an edge, and superstar 3 uses 10 and places the
        // opponent 13 away. With no edge, 7 is chosen.
        if (policy == 1) {
            if (self.superstar == 0) {
                self.action = 10;
                if (self.facing == 0) {
                    self.posX = other.posX - 10 - 3;
                } else {
                    self.posX = other.posX + 10 + 3;
                }
            } else {
                // Both results are 6, so every superstar other than 0 uses action 6 here.
                self.action = (self.superstar == 2) ? 6 : 6;
            }
        } else if (policy == 2) {
            if (self.superstar != 3) {
                self.action = 6;
            } else if (self.superstar == 3) {
                self.action = 10;
                if (self.facing == 0) {
                    other.posX = self.posX + 10 + 3;
                } else {
                    other.posX = self.posX - 10 - 3;
                }
            }
        } else {
            self.action = 7;
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Picks action 8 when the opponent is more than 14 away, else action 7.
    ////////////////////////////////////////////////////////////////////////
    public static void chooseHeadRange(Fighter self, Fighter other) {

        // Example: 20 apart gives 8, and 12 apart gives 7.
        if (WWF.abs(self.posX - other.posX) > 14) {
            self.action = 8;
        } else {
            self.action = 7;
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Attack selector: picks a throw, strike or charge from the edge
    // snapped by resolveEdges, the superstar and the distance.
    ////////////////////////////////////////////////////////////////////////
    public static void chooseAttack(Fighter self, Fighter other) {

        byte policy;

        // As in chooseStrike, this call may move both fighters before the choice.
        policy = self.resolveEdges(self, other);
        self.posY = other.posY;
        if (policy == 1) {
            // With the opponent snapped, superstars 1 and 2, or a pending key of 1, use 32;
            // superstar 0 uses 34, and any other uses 30.
            if (self.superstar == 1 || self.superstar == 2
                    || WWF.pendingKey == 1) {
                self.action = 32;
            } else if (self.superstar == 0) {
                self.action = 34;
            } else {
                self.action = 30;
            }
        } else if (policy == 2) {
            // A superstar outside 0..3 leaves action unchanged here.
            if (self.superstar == 0) {
                self.action = 12;
            } else if (self.superstar == 1 || self.superstar == 2) {
                self.action = 10;
            } else if (self.superstar == 3) {
                self.action = 36;
            }
        } else {
            // Under 15 apart, the move depends on the superstar; farther away, the fighter
            // charges (5).
            if (WWF.abs(self.posX - other.posX) < 15) {
                // Superstars outside 0..3 leave action unchanged at close range too.
                if (self.superstar == 0) {
                    self.action = 6;
                } else if (self.superstar == 1 || self.superstar == 2) {
                    self.action = 11;
                } else if (self.superstar == 3) {
                    self.action = 10;
                }
            } else {
                self.action = 5;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Player input handling: turns the pending key into an action, such as
    // walking, blocking, crossing the ropes, picking up an object, holds,
    // attacks on a downed opponent or strikes.
    ////////////////////////////////////////////////////////////////////////
    public static void think(Fighter self, Fighter other) {

        boolean finished;
        boolean marginal;
        int j;

        finished = false;
        marginal = false;
        // Without a key, or before introStage 3, walking and blocking stop at once, while other
        // actions keep running.
        if (WrestlingCanvas.keyAction == -1 && WWF.pendingKey == -1
                || WWF.introStage < 3) {
            if (self.action <= 4 || self.action == 14) {
                self.action = 0;
            }
            return;
        }
        // pendingKey holds the key for this call; update clears it only when a frame is handled.
        if (WWF.pendingKey == -1) {
            WWF.pendingKey = WrestlingCanvas.keyAction;
        }
        // During a swing, a repeated key moves the step to the last frame while the swing waits
        // one short of it.
        if (self.action == 13) {
            if (self.step == self.sweepFrames[0] - 1) {
                self.step = self.sweepFrames[0];
                WrestlingCanvas.keyAction = -1;
                finished = true;
            }
        } else if (self.action == 0) {
            // Key 5 tries in order: a pin on a lying opponent within 22 and 5, an outward crossing
            // from 156..160 or 240..244, and an inward crossing from 129..155 or 245..270. If none
            // applies, the switch below blocks.
            if (WWF.pendingKey == 5) {
                if (other.action == 21 && self.targetSlot == -1
                        && WWF.abs(self.posX - other.posX) < 22
                        && WWF.abs(self.posY - other.posY) <= 5) {
                    self.action = 25;
                    self.grabTime = System.currentTimeMillis();
                    self.step = 0;
                    finished = true;
                } else if (self.posX >= 156 && self.posX < 161 || self.posX > 239 && self.posX <= 244) {
                    self.posX = (self.posX < 200) ? 156 : 244;
                    self.action = 19;
                    self.step = 1;
                    self.frame = self.advanceFrames[self.step];
                    finished = true;
                } else if (self.posX >= 129 && self.posX < 156 || self.posX > 244 && self.posX < 271) {
                    if (self.posX < 156) {
                        self.posX = 144;
                    } else {
                        self.posX = 256;
                    }
                    self.action = 20;
                    self.step = 1;
                    self.frame = self.retreatFrames[self.step];
                    finished = true;
                }
                if (finished) {
                    WrestlingCanvas.keyAction = -1;
                }
            } else if (!finished && (WWF.pendingKey == 3
                    || WWF.pendingKey == 1
                    || WWF.pendingKey == 10
                    || WWF.pendingKey == 9
                    || WWF.pendingKey == 7)) {
                // Keys 1, 3, 7, 9 and 10 against an opponent that is not lying down first try a
                // hold at a depth edge, then an object pick-up.
                if (other.action != 21) {
                    if (WWF.pendingKey != 10
                            && WWF.abs(self.posX - other.posX) < 22
                            && WWF.abs(self.posY - other.posY) <= 5
                            && other.action <= 14) {
                        self.posY = other.posY;
                        // Same depth-edge rule as chooseAction: the top below 121, or the bottom
                        // above 146 in the centre section when this fighter was snapped.
                        if (self.posY < 121
                                || self.resolveEdges(self, other) == 2
                                && self.posY > 146
                                && self.posX >= 156
                                && self.posX <= 244) {
                            self.resolveEdges(self, other);
                            if (self.posY < 121) {
                                self.posY = 117;
                                other.posY = 116;
                            } else {
                                self.posY = 151;
                                other.posY = 150;
                            }
                            self.action = 9;
                            self.step = 0;
                            finished = true;
                            WrestlingCanvas.keyAction = -1;
                        }
                    }
                    if (!finished) {
                        // The four object slots are scanned for one lying free (state −1) whose
                        // layout box, widened by 5 on every side, contains this fighter. The first
                        // match is marked held (0) and the swing (13) starts.
                        for (j = 0; j < 4 && !marginal; j++) {
                            if (WrestlingCanvas.propStates[j][0] == -1
                                    && self.posX >= WrestlingCanvas.propLayout[j][1] - 5
                                    && self.posX <= WrestlingCanvas.propLayout[j][1] + WrestlingCanvas.propLayout[j][3] + 5
                                    && self.posY >= WrestlingCanvas.propLayout[j][2] - 5
                                    && self.posY <= WrestlingCanvas.propLayout[j][2] + WrestlingCanvas.propLayout[j][4] + 5) {
                                marginal = true;
                                WrestlingCanvas.propStates[j][0] = 0;
                                self.targetSlot = j;
                                self.action = 13;
                                self.step = 0;
                                WrestlingCanvas.keyAction = -1;
                                finished = true;
                            }
                        }
                    }
                } else if (WWF.pendingKey != 10
                        && other.action == 21 && WWF.abs(self.posY - other.posY) <= 5
                        && (self.facing == 0 && self.posX > other.posX - 10 - 12
                        || self.facing == 1 && self.posX < other.posX + 10 + 12)) {
                    // Against a lying opponent, keys other than 10 attack it (22) when within 5 in
                    // depth and less than 22 behind it on the facing side, placing this fighter 10
                    // from it.
                    if (self.facing == 0) {
                        self.posX = other.posX - 10;
                    } else {
                        self.posX = other.posX + 10;
                    }
                    self.action = 22;
                    self.step = 0;
                    WrestlingCanvas.keyAction = -1;
                    finished = true;
                }
            }
            if (!finished) {
                // Keys not used above: 1 and 3 attack or charge, 5 blocks, 2, 4, 6 and 8 walk, 10
                // pins, and 9 and 7 strike.
                switch (WWF.pendingKey) {
                    case 1:
                    case 3:
                        // Keys 1 and 3 do nothing while the opponent is in action 14 or higher;
                        // out of range they start the charge (5).
                        if (other.action < 14) {
                            if (WWF.abs(self.posX - other.posX) < 22
                                    && WWF.abs(self.posY - other.posY) < 5
                                    && other.action < 14) {
                                chooseAttack(self, other);
                            } else {
                                self.action = 5;
                            }
                            self.step = 0;
                            WrestlingCanvas.keyAction = -1;
                        }
                        break;
                    case 5:
                        // keyAction is not cleared here; update clears it for the leftIndex
                        // superstar when the block ends.
                        self.action = 14;
                        self.step = 2;
                        self.frame = self.standFrames[self.step];
                        WrestlingCanvas.needsRedraw = true;
                        break;
                    // The keys map 2 to 3, 6 to 2, 4 to 1 and 8 to 4. They leave keyAction set, so
                    // the walk starts again on later calls while it stays set.
                    case 2:
                        self.action = 3;
                        self.step = 0;
                        break;
                    case 6:
                        self.action = 2;
                        self.step = 0;
                        break;
                    case 4:
                        self.action = 1;
                        self.step = 0;
                        break;
                    case 8:
                        self.action = 4;
                        self.step = 0;
                        break;
                    case 10:
                        // The pin here needs a depth gap under 5, where key 5 accepts a gap of up
                        // to 5.
                        if (other.action == 21 && self.targetSlot == -1
                                && WWF.abs(self.posX - other.posX) < 22
                                && WWF.abs(self.posY - other.posY) < 5) {
                            self.action = 25;
                            self.grabTime = System.currentTimeMillis();
                            self.step = 0;
                            WrestlingCanvas.keyAction = -1;
                        }
                        break;
                    case 9:
                        // Key 9 picks by distance when within 22 and 5, otherwise action 8.
                        if (other.action < 14) {
                            if (WWF.abs(self.posX - other.posX) < 22
                                    && WWF.abs(self.posY - other.posY) < 5) {
                                chooseHeadRange(self, other);
                            } else {
                                self.action = 8;
                            }
                            self.step = 0;
                            WrestlingCanvas.keyAction = -1;
                        }
                        break;
                    case 7:
                        // Key 7 uses chooseStrike only within 15 and 5, otherwise action 7.
                        if (other.action < 14) {
                            if (WWF.abs(self.posX - other.posX) < 15
                                    && WWF.abs(self.posY - other.posY) < 5) {
                                chooseStrike(self, other);
                            } else {
                                self.action = 7;
                            }
                            self.step = 0;
                            WrestlingCanvas.keyAction = -1;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
