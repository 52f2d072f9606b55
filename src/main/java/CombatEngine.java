/**
 * Runs the per-frame fighting logic for two boxers, whose state is held in int arrays (stats) with
 * fixed slots and driven by the move table GameDataLoader.moveGrid, the per-boxer table boxerGrid
 * and the input table inputGrid. Each advance call first promotes the queued entry in stats[2] to
 * the current entry in stats[1]. It then matches input rows (keys for side 0, FightState for side
 * 1), moves the boxer in fixed point within 140 to 300 and around the opponent, steps the
 * animation, and tests the strike box against the opponent's body boxes to apply damage, reactions
 * and points. queueEntry is the only place that queues an entry, so the last accepted request
 * before the next advance wins. initHitWindows writes hit windows and timing columns back into
 * moveGrid and inputGrid, and advance reads them later; comboFinished, hitX and hitY are static
 * and shared by both boxers.
 */
public final class CombatEngine
{

    /**
     * Contact point of the latest detected hit. X is the strike box's right edge when the
     * defender's side is 1 and its left edge otherwise, and Y is the middle of the strike box.
     * Only showDamage and showHitEffect read it, in the same advance call that set it.
     */
    private static int hitX;
    private static int hitY;
    static int drawOrder;
    /**
     * Static, so a combo ending for either boxer sets it, and the next counted hit by either boxer
     * consumes it.
     */
    private static boolean comboFinished = false;
    /**
     * Each difficulty table holds percentages indexed by GameEngine.difficulty, so only
     * difficulties 0 to 2 are valid. For example, 80 at difficulty 0 turns a value of 50 into
     * 50*80/100 = 40.
     */
    private static int[] spLossByDifficulty;
    private static int[] speedByDifficulty;
    private static int[] aiDamageByDifficulty;
    private static int[] aiStrengthByDifficulty;
    static int[] baseValues;

    static 
    {
        spLossByDifficulty = (new int[] {
            80, 90, 110
        });
        speedByDifficulty = (new int[] {
            80, 90, 110
        });
        aiDamageByDifficulty = (new int[] {
            80, 90, 110
        });
        aiStrengthByDifficulty = (new int[] {
            80, 90, 110
        });
        baseValues = (new int[] {
            100, 100, 100
        });
    }

    /**
     * Only writes the pending slot stats[2]; the next advance call moves it into stats[1]. entryId
     * must index a moveGrid row, because column 0 of that row is read before anything else, so
     * even -1 cannot be passed here.
     */
    static void queueEntry(Boxer boxer, int entryId)
    {
        // A request is accepted when the target kind is 6 or 7, or the current entry is 28 or 29,
        // or slow motion is off. Only these cases can replace a queued entry during slow motion.
        if(((GameDataLoader.moveGrid[entryId][0] == 6) || (GameDataLoader.moveGrid[entryId][0] == 7) || (boxer.stats[1] == 29) || (boxer.stats[1] == 28) || (!GameEngine.slowMotion)))
            boxer.stats[2] = entryId;
    }

    /**
     * Per-frame update for one boxer, called with each side in turn; the opponent is looked up
     * through BattleState. The steps run in a fixed order: entry promotion, end-of-animation
     * follow-up, input or clinch, timers, movement, animation step, hit test. Later steps read the
     * stats values that earlier steps just changed.
     */
    static void advance(Boxer boxer)
    {
        // A pending value of -1 means nothing is queued, so promotion is skipped and the current
        // entry keeps running.
        if(boxer.stats[2] >= 0)
        {
            // The outgoing entry is still in stats[1] here. A landed kind-11 entry is counted in
            // stats[35] outside game mode 6; in mode 6 the same hit is handled by addPoints reason
            // 4 instead.
            if((GameDataLoader.moveGrid[boxer.stats[1]][0] == 11) && (boxer.stats[31] == 1) && (BattleState.gameMode != 6))
                boxer.stats[35]++;
            // Leaving an attack restarts the SP regen accumulator, so recovery speed builds up
            // again from zero after every attack.
            if(isAttackEntry(boxer.stats[1]))
                boxer.stats[34] = 0;
            // Clearing the freeze timer and the landed flag lets the new entry register its own
            // hit; the hit test requires both to be 0.
            boxer.stats[33] = 0;
            boxer.stats[31] = 0;
            // A run of three or more counted hits (stats[30]) that ends on a non-attack entry sets
            // comboFinished once. The flag stays set until a later landed hit clears it and
            // returns early. The counter is reset whether or not the flag was set.
            if(!isAttackEntry(boxer.stats[2]) && !comboFinished)
            {
                // Worked case: three counted hits and then a guard entry give the player one point
                // through reason 2. The AI's combos set the flag too, but they score nothing.
                if(boxer.stats[30] >= 3)
                {
                    comboFinished = true;
                    if(boxer == BattleState.playerBoxer)
                        addPoints(boxer, 2, false);
                }
                boxer.stats[30] = 0;
            }
            // A kind-5 entry (counted as a dodge for side 0) starts 1000 of slow motion unless the
            // mode is 2, 3 or 4.
            if((((GameDataLoader.moveGrid[boxer.stats[2]][0] == 5) && (boxer.stats[22] != 2)) && (boxer.stats[22] != 4)) && (boxer.stats[22] != 3))
            {
                GameEngine.startSlowDown(1000, 1);
                GameEngine.setSlowMotion(true);
                GameEngine.showBubble(3, boxer.stats[0]);
                if(boxer.stats[0] == 0)
                    BattleState.playerDodges++;
            }
            // The critical flag survives into the new entry only while the counter timer stats[27]
            // is still running.
            if(boxer.stats[27] <= 0)
                boxer.stats[26] = 0;
            // stats[24] is the time spent in the current entry; the sweet-spot test, the strike
            // window and the entry-61 check all measure from this reset.
            boxer.stats[24] = 0;
            // Column 5 sets the follow-up entry that is queued when this animation ends; a
            // negative value keeps the follow-up stored earlier.
            if(GameDataLoader.moveGrid[boxer.stats[2]][5] >= 0)
                boxer.stats[7] = GameDataLoader.moveGrid[boxer.stats[2]][5];
            // A kind-0 entry with an alternate anim in column 28 uses that anim only while
            // stats[15] is under a third of boxerGrid column 27. Otherwise the normal anim in
            // column 1 is used.
            if(((GameDataLoader.moveGrid[boxer.stats[2]][0] == 0) && (GameDataLoader.moveGrid[boxer.stats[2]][28] > 0) && (boxer.stats[15] < (GameDataLoader.boxerGrid[boxer.stats[9]][27] / 3))))
                boxer.effect.setAnim(GameDataLoader.moveGrid[boxer.stats[2]][28], GameDataLoader.moveGrid[boxer.stats[2]][4]);
            else
                boxer.effect.setAnim(GameDataLoader.moveGrid[boxer.stats[2]][1], GameDataLoader.moveGrid[boxer.stats[2]][4]);
            // Kinds 1, 6 and 7 jump the position by column 15 in the boxer's facing direction as
            // they start.
            if(((GameDataLoader.moveGrid[boxer.stats[2]][0] == 1) || (GameDataLoader.moveGrid[boxer.stats[2]][0] == 6) || (GameDataLoader.moveGrid[boxer.stats[2]][0] == 7)) && (GameDataLoader.moveGrid[boxer.stats[2]][15] != 0))
                boxer.stats[4] += GameDataLoader.moveGrid[boxer.stats[2]][15] * boxer.stats[19];
            // Promotion. Resetting stats[2] to -1 stops the same entry from being promoted again
            // on the next frame.
            boxer.stats[1] = boxer.stats[2];
            boxer.stats[2] = -1;
            if(isAttackEntry(boxer.stats[1]))
            {
                // Attack entries (kind 2 or 11) take SP from the move's column 12 when they start,
                // scaled by difficulty. For example, 50 at difficulty 2 gives 50*110/100 = 55.
                applySpDamage(boxer, (GameDataLoader.moveGrid[boxer.stats[1]][12] * spLossByDifficulty[GameEngine.difficulty]) / 100);
            } else
            if(GameDataLoader.moveGrid[boxer.stats[1]][0] == 0)
            {
                // Kind-0 entries always add column 19 to the camera angle, even when it is 0; only
                // a nonzero value also shifts both boxers.
                BattleState.addCameraAngle(GameDataLoader.moveGrid[boxer.stats[1]][19]);
                if(GameDataLoader.moveGrid[boxer.stats[1]][19] != 0)
                {
                    int direction;
                    // The shift goes toward the centre 220. If stats[3] is 250, then 110 > 50, so
                    // direction is -1 and both boxers move by -2 times the magnitude of column 19.
                    // Moving both by the same amount keeps their spacing.
                    if((boxer.stats[3] - 140) > (300 - boxer.stats[3]))
                        direction = -1;
                    else
                        direction = 1;
                    boxer.stats[4] += direction * (ByteCodec.magnitude(GameDataLoader.moveGrid[boxer.stats[1]][19]) << 1);
                    Boxer other;
                    if(boxer != BattleState.playerBoxer)
                        other = BattleState.playerBoxer;
                    else
                        other = BattleState.opponentBoxer;
                    other.stats[4] += direction * (ByteCodec.magnitude(GameDataLoader.moveGrid[boxer.stats[1]][19]) << 1);
                }
            }
        }
        // Kinds 6, 7 and 8 never queue their follow-up here, and neither does any entry with a
        // nonzero column 4.
        if(boxer.effect.isDone() && (GameDataLoader.moveGrid[boxer.stats[1]][4] == 0) && (GameDataLoader.moveGrid[boxer.stats[1]][0] != 7) && (GameDataLoader.moveGrid[boxer.stats[1]][0] != 6) && (GameDataLoader.moveGrid[boxer.stats[1]][0] != 8))
        {
            // Kind 9 refills the owning side's SP to its maximum stats[13] and empties the other
            // side's SP, also clearing its regen accumulator. Side 0 refills the player and side 1
            // refills the opponent.
            if(GameDataLoader.moveGrid[boxer.stats[1]][0] == 9)
            {
                Boxer refilled = BattleState.playerBoxer;
                Boxer drained = BattleState.opponentBoxer;
                GameEngine.showBubble(8, boxer.stats[0]);
                if(boxer.stats[0] == 1)
                {
                    drained = BattleState.playerBoxer;
                    refilled = BattleState.opponentBoxer;
                }
                if(refilled != null)
                    refilled.stats[15] = refilled.stats[13];
                if(drained != null)
                {
                    drained.stats[15] = 0;
                    drained.stats[34] = 0;
                }
            }
            queueEntry(boxer, boxer.stats[7]);
            // Setting stats[25] to -1 stops the input timer until a matching press restarts it at
            // 0.
            boxer.stats[25] = -1;
            boxer.stats[24] = 0;
        }
        // Facing is read before this frame's updates and is used for the movement step further
        // down.
        int facing = boxer.stats[19];
        // opponent stays null only in modes 2, 3 and 4. Every later use of it is inside a branch
        // that excludes those modes.
        Boxer opponent = null;
        if(boxer.stats[0] == 0)
        {
            if((boxer.stats[22] != 2) && (boxer.stats[22] != 3) && (boxer.stats[22] != 4))
                opponent = BattleState.opponentBoxer;
        } else
        {
            // The AI picks its input through FightState before the input rows are checked, but
            // only in modes 0 and 1.
            if((boxer.stats[22] == 0) || (boxer.stats[22] == 1))
                FightState.updateFight(boxer);
            if((boxer.stats[22] != 2) && (boxer.stats[22] != 4) && (boxer.stats[22] != 3))
                opponent = BattleState.playerBoxer;
        }
        if(boxer.stats[22] == 0)
        {
            // Entries 62 and 63 are the pair queued when entry 61 connects. While either one runs,
            // input matching is replaced by the clinch meter below.
            if((boxer.stats[1] != 62) && (boxer.stats[1] != 63))
            {
                boolean triggered = false;
                if(boxer.stats[1] >= 0)
                {
                    if(boxer.stats[25] >= 0)
                        boxer.stats[25] += GameEngine.frameDelta;
                    // The player triggers on any key release. The AI triggers when
                    // FightState.phase is 0 and consumes that phase by setting it to -1, which
                    // also restarts FightState.timer.
                    if(boxer.stats[0] == 0)
                        triggered = GameEngine.isAnyKeyReleased();
                    else
                    if(FightState.phase == 0)
                    {
                        triggered = true;
                        FightState.phase = -1;
                        FightState.timer = 0;
                    }
                    if(triggered)
                    {
                        if(isAttackEntry(boxer.stats[1]))
                        {
                            // Column 34 holds half the time to the first striking frame, filled in
                            // by initHitWindows. If column 34 is 200, a trigger after stats[25]
                            // passes 350 with stats[24] strictly between 100 and 300 gives a
                            // critical.
                            int sweetSpot = GameDataLoader.moveGrid[boxer.stats[1]][34];
                            int elapsedInMove = boxer.stats[24];
                            if((sweetSpot > 0) && (boxer.stats[25] > 350) && ((sweetSpot - 100) < elapsedInMove) && ((sweetSpot + 100) > elapsedInMove))
                                boxer.stats[26] = 1;
                            // Triggering before the column-9 frame jumps the animation forward to
                            // it, which cuts the wind-up short.
                            if(boxer.effect.frame < GameDataLoader.moveGrid[boxer.stats[1]][9])
                            {
                                boxer.effect.frame = GameDataLoader.moveGrid[boxer.stats[1]][9];
                                boxer.effect.frameMs = 0;
                            }
                        }
                        boxer.stats[25] = -1;
                    }
                    // The move's input rows are a block that starts at column 32 and is column 33
                    // rows long.
                    for(int inputRow = GameDataLoader.moveGrid[boxer.stats[1]][32]; inputRow < (GameDataLoader.moveGrid[boxer.stats[1]][33] + GameDataLoader.moveGrid[boxer.stats[1]][32]); inputRow++)
                    {
                        int matched = -1;
                        // Because && binds tighter than ||, a row applies between frames column 3
                        // and column 4 inclusive, or on every frame when column 4 is 0.
                        if((boxer.effect.frame >= GameDataLoader.inputGrid[inputRow][3]) && (boxer.effect.frame <= GameDataLoader.inputGrid[inputRow][4]) || (GameDataLoader.inputGrid[inputRow][4] == 0))
                        {
                            boolean pressed;
                            boolean held;
                            boolean released;
                            // The AI has no held state, and its release counts only after
                            // FightState.timer passes 300 with the same input still set.
                            if(boxer.stats[0] == 0)
                            {
                                pressed = GameEngine.isKeyDown(GameDataLoader.flagMask(GameDataLoader.inputGrid[inputRow][0]));
                                held = GameEngine.isKeyLatched(GameDataLoader.flagMask(GameDataLoader.inputGrid[inputRow][0]));
                                released = GameEngine.isReleased(GameDataLoader.flagMask(GameDataLoader.inputGrid[inputRow][0]));
                            } else
                            {
                                pressed = FightState.pressedInput == GameDataLoader.inputGrid[inputRow][0];
                                held = false;
                                released = (FightState.pressedInput == GameDataLoader.inputGrid[inputRow][0]) && (FightState.timer > 300);
                            }
                            // Column 1 of the input row picks the trigger: 0 is press, 1 is held
                            // and 2 is release. Any other value never matches.
                            switch(GameDataLoader.inputGrid[inputRow][1])
                            {
                            case 0:
                                if(pressed)
                                {
                                    matched = inputRow;
                                    // A matching press restarts stats[25], which the sweet-spot
                                    // test later measures against.
                                    boxer.stats[25] = 0;
                                }
                                break;

                            case 1:
                                if(held)
                                {
                                    matched = inputRow;
                                }
                                break;

                            case 2:
                                if(released)
                                {
                                    // Releasing while the counter timer runs marks the current
                                    // move as critical.
                                    if(boxer.stats[27] > 0)
                                        boxer.stats[26] = 1;
                                    matched = inputRow;
                                }
                                break;
                            }
                            // Each path below ends with a break that leaves the row loop, so at
                            // most one input row acts per frame.
                            if(matched >= 0)
                            {
                                if((boxer.stats[22] != 2) && (boxer.stats[22] != 4) && (boxer.stats[22] != 3))
                                {
                                    // Input 4 or 6 pressed while the opponent is between 100 and
                                    // 700 into an attack becomes entry 29 or 28. These are queued
                                    // only within boxerGrid column 43 of distance; otherwise the
                                    // input is dropped.
                                    if((GameDataLoader.inputGrid[inputRow][0] == 4) && pressed && isWithinStrikeWindow(opponent))
                                    {
                                        if(ByteCodec.magnitude(boxer.stats[4] - opponent.stats[4]) < GameDataLoader.boxerGrid[boxer.stats[9]][43])
                                            queueEntry(boxer, 29);
                                        break;
                                    }
                                    if((GameDataLoader.inputGrid[inputRow][0] == 6) && pressed && isWithinStrikeWindow(opponent))
                                    {
                                        if(ByteCodec.magnitude(boxer.stats[4] - opponent.stats[4]) < GameDataLoader.boxerGrid[boxer.stats[9]][43])
                                            queueEntry(boxer, 28);
                                        break;
                                    }
                                    // Releasing input 6 within 300 of the entry start, with the
                                    // boxers closer than 100, queues entry 61 and clears both
                                    // clinch meters.
                                    if((GameDataLoader.inputGrid[inputRow][0] == 6) && released && (boxer.stats[24] < 300) && (ByteCodec.magnitude(boxer.stats[4] - opponent.stats[4]) < 100))
                                    {
                                        queueEntry(boxer, 61);
                                        boxer.stats[32] = 0;
                                        opponent.stats[32] = 0;
                                        break;
                                    }
                                    // Any further input during counter entries 28 or 29 arms a
                                    // critical and a 1000 counter timer before the row's own entry
                                    // is queued.
                                    if((boxer.stats[1] == 29) || (boxer.stats[1] == 28))
                                    {
                                        boxer.stats[26] = 1;
                                        boxer.stats[27] = 1000;
                                    }
                                    queueEntry(boxer, GameDataLoader.inputGrid[inputRow][2]);
                                    break;
                                }
                                if(GameEngine.isKeyDown(GameDataLoader.flagMask(4)))
                                {
                                    queueEntry(boxer, 29);
                                    break;
                                }
                                queueEntry(boxer, GameDataLoader.inputGrid[inputRow][2]);
                                break;
                            }
                        }
                    }

                    // Once its input has been used, the AI's pending input is cleared so it cannot
                    // match again next frame.
                    if((boxer.stats[0] == 1) && (FightState.phase == -1))
                        FightState.pressedInput = -1;
                }
            } else
            {
                if(boxer.stats[0] == 0)
                {
                    // Each tick with a released key adds 256 to the player's meter, so six ticks
                    // (1536) pass the 1280 limit and five (1280) do not.
                    if(GameEngine.isAnyKeyReleased())
                        boxer.stats[32] += 256;
                } else
                {
                    // The AI fills the clinch meter at boxerGrid column 36 per unit of frame time
                    // in 8.8 fixed point, capped at 256000. The player instead gains 256 on each
                    // isAnyKeyReleased tick.
                    boxer.stats[32] += ByteCodec.fixedDiv((int)(GameEngine.frameDelta * GameDataLoader.boxerGrid[boxer.stats[9]][36]) << 8, 256000);
                }
                // The boxer whose meter passes 1280 gets entry 64 and the other gets 65. It also
                // regains 15% of stats[11] in SP, capped at stats[13]; stats[11] of 200 gives 30.
                if(boxer.stats[32] > 1280)
                {
                    queueEntry(boxer, 64);
                    queueEntry(opponent, 65);
                    GameEngine.showPopup(71);
                    boxer.stats[15] += (boxer.stats[11] * 15) / 100;
                    if(boxer.stats[15] > boxer.stats[13])
                        boxer.stats[15] = boxer.stats[13];
                }
            }
        }
        // stats[23] is set from column 16 when a hit lands and is cleared to -1 once the animation
        // passes the column-10 frame.
        if(boxer.stats[23] > 0)
            if(boxer.effect.frame > GameDataLoader.moveGrid[boxer.stats[1]][10])
                boxer.stats[23] = -1;
        int elapsed;
        if(((boxer.stats[22] != 2) && (boxer.stats[22] != 4) && (boxer.stats[22] != 3)) && (boxer.stats[27] > 0))
        {
            // While stats[27] is running the boxer advances by rawFrameDelta instead of frameDelta.
            // When it reaches zero, the shared timer and flag are cleared.
            elapsed = (int)GameEngine.rawFrameDelta;
            boxer.stats[27] -= GameEngine.rawFrameDelta;
            if(boxer.stats[27] <= 0)
            {
                GameEngine.stopSlowDown();
                GameEngine.setSlowMotion(false);
            }
        } else
        {
            elapsed = (int)GameEngine.frameDelta;
        }
        // Time in the entry grows by the same elapsed value that is used for movement and
        // animation below.
        boxer.stats[24] += elapsed;
        // stats[21] is the speed rate: column 28 times 256 at normal SP, and times 200 (about 78%)
        // when SP is under a seventh of column 27. For the AI it is scaled by difficulty, so
        // column 28 of 1 at difficulty 0 gives 256*80/100 = 204.
        if((boxer.stats[22] != 4) && (boxer.stats[22] != 3))
        {
            if(boxer.stats[15] >= (GameDataLoader.boxerGrid[boxer.stats[9]][27] / 7))
                boxer.stats[21] = GameDataLoader.boxerGrid[boxer.stats[9]][28] << 8;
            else
                boxer.stats[21] = GameDataLoader.boxerGrid[boxer.stats[9]][28] * 200;
            if(boxer.stats[0] == 1)
                boxer.stats[21] = (boxer.stats[21] * speedByDifficulty[GameEngine.difficulty]) / 100;
        }
        if((boxer.stats[22] != 2) && (boxer.stats[22] != 4) && (boxer.stats[22] != 3))
        {
            // 256000 is 1000 in 8.8 and 25600 is 100, so the step is column 6 times elapsed over
            // 1000, times the rate over 100, with the sign taken from facing.
            int step = ByteCodec.fixedDiv(ByteCodec.fixedMul(elapsed << 8, GameDataLoader.moveGrid[boxer.stats[1]][6] << 8), 256000);
            boxer.stats[4] += (ByteCodec.fixedMul(step, ByteCodec.fixedDiv(boxer.stats[21], 25600)) >> 8) * facing;
            // The position may not pass the opponent's position minus its spacing stats[29] (plus
            // it when facing -1). The ring limits 140 and 300 are applied after this, so they take
            // precedence.
            if(facing == 1)
            {
                if(boxer.stats[4] > opponent.stats[4] - opponent.stats[29])
                    boxer.stats[4] = opponent.stats[4] - opponent.stats[29];
            } else
            if(boxer.stats[4] < opponent.stats[4] + opponent.stats[29])
                boxer.stats[4] = opponent.stats[4] + opponent.stats[29];
            if(boxer.stats[4] < 140)
                boxer.stats[4] = 140;
            if(boxer.stats[4] > 300)
                boxer.stats[4] = 300;
            // In 8.8, 89600 is 350, 64000 is 250 and 15104 is 59. At an elapsed of 41 the rate is
            // 350 over 1000, so stats[3] closes 35% of its gap to stats[4]; at an elapsed of 100
            // it closes 60%.
            int followRate = 89600 + ByteCodec.fixedMul(64000, ByteCodec.fixedDiv(elapsed - 41 << 8, 15104));
            if(!GameEngine.slowMotion)
                boxer.stats[3] += ByteCodec.fixedMul(boxer.stats[4] - boxer.stats[3] << 8, ByteCodec.fixedDiv(followRate, 256000)) >> 8;
        }
        // Modes 1, 3 and 4 step the animation by raw elapsed time, without the speed rate or the
        // freeze.
        if((boxer.stats[22] != 1) && (boxer.stats[22] != 4) && (boxer.stats[22] != 3))
        {
            if(boxer.stats[33] <= 0)
            {
                // In slow motion with no timer, an attack entry is held one frame before its
                // column-10 end. The queued result can then take over without the animation
                // finishing.
                if(GameEngine.slowMotion && (boxer.stats[27] <= 0) && isAttackEntry(boxer.stats[1]) && (boxer.effect.frame >= (GameDataLoader.moveGrid[boxer.stats[1]][10] - 1)))
                {
                    boxer.effect.frameMs = 0;
                    boxer.effect.frame = GameDataLoader.moveGrid[boxer.stats[1]][10] - 1;
                } else
                {
                    int rate = boxer.stats[21];
                    // Entries 62 and 63 animate at rate 25600, which is exactly 1 after dividing
                    // by 25600, whatever stats[21] is.
                    if((boxer.stats[1] == 62) || (boxer.stats[1] == 63))
                        rate = 25600;
                    boxer.effect.update(ByteCodec.fixedMul(elapsed << 8, ByteCodec.fixedDiv(rate, 25600)) >> 8);
                }
            } else
            {
                // While frozen (stats[33] above 0) the frame is pinned one before the column-10
                // end and the freeze counts down by elapsed.
                boxer.effect.frame = GameDataLoader.moveGrid[boxer.stats[1]][10] - 1;
                boxer.stats[33] -= elapsed;
            }
        } else
        {
            boxer.effect.update(elapsed);
        }
        // The swing sound plays on the frame after the column-9 start, and only if no sound is
        // playing at that moment.
        if(isAttackEntry(boxer.stats[1]) && (boxer.effect.frame == GameDataLoader.moveGrid[boxer.stats[1]][9] + 1) && !ByteCodec.isSoundPlaying())
            ByteCodec.playSound(8);
        if((boxer.stats[22] != 2) && (boxer.stats[22] != 4) && (boxer.stats[22] != 3))
        {
            // Test the attacker's strike box against the opponent's body boxes.
            boolean hit = false;
hitTest:
            {
                // Testing needs the two sprite origins within 63 pixels of each other in x, and at
                // least one side in a kind-2 entry.
                if(((boxer.effect.x >> 8) - (opponent.effect.x >> 8) <= 63) && ((opponent.effect.x >> 8) - (boxer.effect.x >> 8) <= 63) && ((GameDataLoader.moveGrid[boxer.stats[1]][0] == 2) || (GameDataLoader.moveGrid[opponent.stats[1]][0] == 2)))
                {
                    int strikeLeft = 0;
                    int strikeTop = 0;
                    int strikeWidth = 0;
                    int strikeHeight = 0;
                    int strikeFrame = boxer.effect.sprite.stepFrame(boxer.effect.anim, boxer.effect.frame);
                    // Only part 0 of the attacker's frame is read. If it is not a kind-2 strike
                    // part, the whole test ends with no hit.
                    for(int part = 0; part < 1; part++)
                    {
                        if(boxer.effect.sprite.partKind(strikeFrame, 0) != 2)
                            break hitTest;
                        strikeWidth = boxer.effect.sprite.width(strikeFrame, 0);
                        strikeHeight = boxer.effect.sprite.height(strikeFrame, 0);
                        int offset = boxer.effect.sprite.offsetX(strikeFrame, 0);
                        // Each mirror flips the box around the origin. Both the effect's side
                        // and a mirrored frame flip it, so two flips cancel out.
                        if(boxer.effect.side == 1)
                            offset = -offset - strikeWidth;
                        if(boxer.effect.sprite.mirroredFrames[strikeFrame] == 1)
                            offset = -offset - strikeWidth;
                        strikeLeft = (boxer.effect.x >> 8) + offset;
                        strikeTop = (boxer.effect.y >> 8) + boxer.effect.sprite.offsetY(strikeFrame, 0);
                    }
                    int bodyFrame = opponent.effect.sprite.stepFrame(opponent.effect.anim, opponent.effect.frame);
                    // Body parts are scanned in order up to the first kind-2 part; only kind-1
                    // parts before it can be hit.
                    for(int part = 0; (part < opponent.effect.sprite.partCount(bodyFrame)) && (opponent.effect.sprite.partKind(bodyFrame, part) != 2); part++)
                    {
                        if(opponent.effect.sprite.partKind(bodyFrame, part) == 1)
                        {
                            int width = opponent.effect.sprite.width(bodyFrame, part);
                            int height = opponent.effect.sprite.height(bodyFrame, part);
                            int offset = opponent.effect.sprite.offsetX(bodyFrame, part);
                            if(opponent.effect.side == 1)
                                offset = -offset - width;
                            if(opponent.effect.sprite.mirroredFrames[bodyFrame] == 1)
                                offset = -offset - width;
                            int left = (opponent.effect.x >> 8) + offset;
                            int top = (opponent.effect.y >> 8) + opponent.effect.sprite.offsetY(bodyFrame, part);
                            int strikeRight = strikeLeft + strikeWidth;
                            int strikeBottom = strikeTop + strikeHeight;
                            // The edges are inclusive, so boxes that only touch still count as a
                            // hit.
                            if((strikeBottom >= top) && (strikeTop <= top + height) && (strikeRight >= left) && (strikeLeft <= left + width))
                            {
                                hitX = opponent.effect.side == 1 ? strikeRight : strikeLeft;
                                hitY = strikeTop + strikeBottom >> 1;
                                hit = true;
                                break hitTest;
                            }
                        }
                    }
                }
            }
            // opponent.stats[8] counts down every frame and is reset to 300 by each clean hit
            // below.
            opponent.stats[8] -= elapsed;
            // A hit counts only once per entry: no freeze (stats[33]), no earlier hit (stats[31]),
            // the defender not in its counter window (stats[27]), and slow motion allowed only
            // during the attacker's counter window.
            if(hit && (boxer.stats[33] == 0) && (boxer.stats[31] == 0) && (opponent.stats[27] <= 0) && (!GameEngine.slowMotion || (boxer.stats[27] > 0)))
            {
                // A defender in a kind-0 entry with a positive column 25 cannot be damaged by the
                // hit.
                if((GameDataLoader.moveGrid[opponent.stats[1]][0] != 0) || (GameDataLoader.moveGrid[opponent.stats[1]][25] <= 0))
                {
                    // Entry 61 connecting starts the pair 62 and 63 and returns at once, so no
                    // damage, points or reactions apply.
                    if(boxer.stats[1] == 61)
                    {
                        queueEntry(boxer, 62);
                        queueEntry(opponent, 63);
                        return;
                    }
                    if((ByteCodec.randomInt() % 100 < 20) || (boxer.stats[26] == 1))
                        ByteCodec.playSound(11);
                    int power = GameDataLoader.moveGrid[boxer.stats[1]][7];
                    int staminaPower = GameDataLoader.moveGrid[boxer.stats[1]][8];
                    int guard;
                    // Column 13 below 3 reads the defender's guard from its entry's column 2, and
                    // otherwise from column 3. Exposure is the unguarded share out of 100.
                    if(GameDataLoader.moveGrid[boxer.stats[1]][13] < 3)
                        guard = GameDataLoader.moveGrid[opponent.stats[1]][2];
                    else
                        guard = GameDataLoader.moveGrid[opponent.stats[1]][3];
                    int exposure = 100 - guard;
                    int strength = GameDataLoader.boxerGrid[boxer.stats[9]][29];
                    if(boxer.stats[0] == 1)
                        strength = (strength * aiStrengthByDifficulty[GameEngine.difficulty]) / 100;
                    // Player example: power 60, guard 30 and strength 100 give exposure 70 and
                    // damage 60*70/100 = 42. fullDamage is 60, so blocked is 18. An AI at
                    // difficulty 2 with the same numbers gets strength 110, damage 60*77/100 = 46
                    // and then 50.
                    int damage = (power * ((exposure * strength) / 100)) / 100;
                    if(boxer.stats[0] == 1)
                        damage = (damage * aiDamageByDifficulty[GameEngine.difficulty]) / 100;
                    int staminaDamage = (staminaPower * ((exposure * strength) / 100)) / 100;
                    if(boxer.stats[0] == 1)
                        staminaDamage = (staminaDamage * aiDamageByDifficulty[GameEngine.difficulty]) / 100;
                    int fullDamage = (GameDataLoader.moveGrid[boxer.stats[1]][7] * strength) / 100;
                    if(boxer.stats[0] == 1)
                        fullDamage = (fullDamage * aiDamageByDifficulty[GameEngine.difficulty]) / 100;
                    int blocked = fullDamage - damage;
                    // A critical doubles both damages and also takes SP equal to twice column 18,
                    // scaled by difficulty.
                    if(boxer.stats[26] == 1)
                    {
                        damage <<= 1;
                        staminaDamage <<= 1;
                        applySpDamage(opponent, ((GameDataLoader.moveGrid[boxer.stats[1]][18] << 1) * spLossByDifficulty[GameEngine.difficulty]) / 100);
                    }
                    // In game mode 5 the player loses neither HP nor stats[12].
                    if((opponent != BattleState.playerBoxer) || (BattleState.gameMode != 5))
                    {
                        if(opponent.stats[14] > 0)
                        {
                            opponent.stats[14] -= damage + staminaDamage;
                            if(opponent.stats[14] <= 0)
                            {
                                opponent.stats[14] = 0;
                                ByteCodec.playSound(11);
                                GameEngine.startSlowDown(1000, 2);
                                GameEngine.vibrateLong(true);
                                BattleState.startShake(10);
                                // The attacker found here is the boxer being advanced, and its
                                // column 13 picks the knockdown kind.
                                Boxer attacker = opponent == BattleState.playerBoxer ? BattleState.opponentBoxer : BattleState.playerBoxer;
                                int attackKind = GameDataLoader.moveGrid[attacker.stats[1]][13];
                                int fallEntry = 0;
                                int fallKind;
                                // A defender between 150 and 290 falls with a kind-7 entry unless
                                // the attack's column 13 is 3, 4 or 5. Near the edges, or for
                                // those attacks, kind 6 is used.
                                if((opponent.stats[4] >= 150) && (opponent.stats[4] <= 290))
                                    fallKind = (attackKind != 3) && (attackKind != 4) && (attackKind != 5) ? 7 : 6;
                                else
                                    fallKind = 6;
                                int count = 0;
                                for(int k = 0; k < GameDataLoader.moveGrid.length; k++)
                                    if(GameDataLoader.moveGrid[k][0] == fallKind)
                                        count++;

                                // The fall entry is picked at random among the moveGrid rows of
                                // the chosen kind: first count them, then walk to the pick-th one.
                                int pick = ByteCodec.randomInt() % count;
                                int seen = 0;
                                for(int k = 0; k < GameDataLoader.moveGrid.length; k++)
                                {
                                    if(GameDataLoader.moveGrid[k][0] == fallKind)
                                    {
                                        if(seen == pick)
                                        {
                                            fallEntry = k;
                                            break;
                                        }
                                        seen++;
                                    }
                                }

                                queueEntry(opponent, fallEntry);
                                GameEngine.setSlowMotion(false);
                            }
                        }
                        // stats[12] is the limit that rechargeHp refills stats[14] up to, so
                        // stamina damage also lowers how far HP can recover.
                        if(opponent.stats[12] > 0)
                        {
                            opponent.stats[12] -= staminaDamage;
                            if(opponent.stats[12] <= 0)
                                opponent.stats[12] = 0;
                        }
                    }
                    if(BattleState.gameMode == 3)
                        GameEngine.showDamage(damage, hitX, hitY);
                    MenuNav.dirtyHud = true;
                    // Landing a hit ends the attacker's own counter timer and its slow motion.
                    if(boxer.stats[27] > 0)
                    {
                        GameEngine.stopSlowDown();
                        boxer.stats[27] = 0;
                        GameEngine.setSlowMotion(false);
                    }
                    // Reactions are skipped once the defender's HP is 0, because the fall entry
                    // was already queued above.
                    if(opponent.stats[14] > 0)
                    {
                        // With exposure over 50 the hit lands clean: the combo counter, SP damage
                        // and reaction entry apply. Otherwise it counts as blocked, with pushback
                        // and a freeze.
                        if(exposure > 50)
                        {
                            ByteCodec.playSound(15 + ByteCodec.randomInt() % 4);
                            boxer.stats[31] = 1;
                            if(GameDataLoader.moveGrid[boxer.stats[1]][17] > 0)
                                GameEngine.showBubble(GameDataLoader.moveGrid[boxer.stats[1]][17], boxer.stats[0]);
                            opponent.stats[8] = 300;
                            // The bubble is picked from the combo count before this hit is added,
                            // so the 3rd, 4th and 5th counted hits show bubbles 0, 1 and 2.
                            if(boxer.stats[30] == 2)
                                GameEngine.showBubble(0, boxer.stats[0]);
                            else
                            if(boxer.stats[30] == 3)
                                GameEngine.showBubble(1, boxer.stats[0]);
                            else
                            if(boxer.stats[30] == 4)
                                GameEngine.showBubble(2, boxer.stats[0]);
                            boxer.stats[30]++;
                            applySpDamage(opponent, (GameDataLoader.moveGrid[boxer.stats[1]][18] * spLossByDifficulty[GameEngine.difficulty]) / 100);
                            int move = boxer.stats[1];
                            // A clean hit cancels the defender's counter timer, or its counter
                            // entries 28 and 29, before the column-14 reaction is queued.
                            if((opponent.stats[27] > 0) || (opponent.stats[1] == 29) || (opponent.stats[1] == 28))
                            {
                                GameEngine.stopSlowDown();
                                opponent.stats[27] = 0;
                                GameEngine.setSlowMotion(false);
                            }
                            queueEntry(opponent, GameDataLoader.moveGrid[move][14]);
                            if(GameDataLoader.moveGrid[move][19] != 0)
                                BattleState.addCameraAngle(GameDataLoader.moveGrid[move][19]);
                            if(GameDataLoader.moveGrid[move][21] > 0)
                                BattleState.startShake(GameDataLoader.moveGrid[move][21]);
                            if(GameDataLoader.moveGrid[move][22] > 0)
                                GameEngine.startSlowDown(GameDataLoader.moveGrid[move][22], 2);
                            // Column 15 knocks the defender back against its own facing.
                            if(GameDataLoader.moveGrid[move][15] > 0)
                                opponent.stats[4] -= GameDataLoader.moveGrid[move][15] * opponent.stats[19];
                            if(boxer.stats[26] == 1)
                            {
                                GameEngine.showBubble(4, boxer.stats[0]);
                                GameEngine.vibrateShort();
                            }
                        } else
                        {
                            // A heavy blow (column 7 at least 100) against a low-SP defender, or
                            // entry 19, breaks the guard through column 31. A kind-3 defender uses
                            // column 29 instead.
                            if((GameDataLoader.moveGrid[boxer.stats[1]][7] >= 100) && ((opponent.stats[15] < (GameDataLoader.boxerGrid[opponent.stats[9]][27] / 7)) || (boxer.stats[1] == 19)))
                                queueEntry(opponent, GameDataLoader.moveGrid[opponent.stats[1]][31]);
                            else
                            if(GameDataLoader.moveGrid[opponent.stats[1]][0] == 3)
                                queueEntry(opponent, GameDataLoader.moveGrid[opponent.stats[1]][29]);
                            // Blocked hits push the defender back by blocked/20 in whole steps, so
                            // 18 blocked gives no push and 40 gives 2.
                            opponent.stats[4] -= (blocked / 20) * opponent.stats[19];
                            BattleState.startShake(10);
                        }
                        if(exposure > 50)
                        {
                            GameEngine.showHitEffect(GameDataLoader.moveGrid[boxer.stats[1]][11], true, hitX, hitY);
                        } else
                        {
                            // A blocked attacker freezes for 400 just before its column-10 end.
                            // This is set only once, while the freeze is not already running.
                            if(boxer.stats[33] == 0)
                            {
                                boxer.effect.frame = GameDataLoader.moveGrid[boxer.stats[1]][10] - 1;
                                boxer.stats[33] = 400;
                            }
                            GameEngine.showHitEffect(3, false, hitX, hitY);
                        }
                        if(GameDataLoader.moveGrid[boxer.stats[1]][16] >= 0)
                            boxer.stats[23] = GameDataLoader.moveGrid[boxer.stats[1]][16];
                    }
                    // Points: a critical scores 4 and a column-7 power above 100 scores 2. A
                    // landed kind-11 hit in mode 6 only applies a penalty change, and every other
                    // hit scores 1. The stats[31] check can only pass when this hit was clean.
                    if(boxer.stats[26] == 1)
                        addPoints(boxer, 3, exposure <= 50);
                    else
                    if(GameDataLoader.moveGrid[boxer.stats[1]][7] > 100)
                        addPoints(boxer, 1, exposure <= 50);
                    else
                    if((BattleState.gameMode == 6) && (GameDataLoader.moveGrid[boxer.stats[1]][0] == 11) && (boxer.stats[31] == 1))
                        addPoints(boxer, 4, exposure <= 50);
                    else
                        addPoints(boxer, 0, exposure <= 50);
                    // A clean critical is spent once it has scored.
                    if(exposure > 50)
                        boxer.stats[26] = 0;
                    // The comboFinished flag set earlier ends processing after this landed hit.
                    if(comboFinished)
                    {
                        comboFinished = false;
                        return;
                    }
                }
            } else
            if(hit && GameEngine.slowMotion && (opponent.stats[27] <= 0) && (boxer.stats[27] <= 0))
            {
                GameEngine.stopSlowDown();
                boxer.stats[27] = 0;
                // In slow motion, a hit that could not count still skips the animation past
                // its hit window.
                boxer.effect.frame = GameDataLoader.moveGrid[boxer.stats[1]][10] + 1;
                GameEngine.setSlowMotion(false);
            }
        }
    }

    /**
     * Takes the opponent, not the attacker, and both limits are inclusive, so 100 and 700 still
     * count.
     */
    private static boolean isWithinStrikeWindow(Boxer boxer)
    {
        // An attack is open to a counter only between 100 and 700 into its move, and only for
        // attack entries with column 13 of 0, 1 or 2.
        if(boxer.stats[24] > 700 || boxer.stats[24] < 100)
            return false;
        boolean counterable = false;
        if(isAttackEntry(boxer.stats[1]) && (GameDataLoader.moveGrid[boxer.stats[1]][13] == 1 || GameDataLoader.moveGrid[boxer.stats[1]][13] == 0 || GameDataLoader.moveGrid[boxer.stats[1]][13] == 2))
            counterable = true;
        return counterable;
    }

    /**
     * The mode in stats[22] gates advance. Only 0 reads input. 1 skips input (the AI still
     * updates) and steps the animation unscaled. 2, 3 and 4 skip movement and the hit test. 3 and
     * 4 also keep the old speed rate.
     */
    static void setMode(Boxer boxer, int mode)
    {
        boxer.stats[22] = mode;
    }

    /**
     * Restores HP only while the current entry's column 26 is 1, and stats[12] is the ceiling. The
     * HUD is always marked dirty, even when nothing changes.
     */
    static void rechargeHp(Boxer boxer, boolean fullRefill)
    {
        MenuNav.dirtyHud = true;
        if(GameDataLoader.moveGrid[boxer.stats[1]][26] == 1)
            if(!fullRefill)
            {
                int regen = GameDataLoader.boxerGrid[boxer.stats[9]][31] * (int)GameEngine.frameDelta;
                int gain = boxer.stats[16] + ByteCodec.fixedDiv((regen * boxer.stats[10]) / 100 << 8, 256000);
                // Only the fraction below 256 is kept in stats[16] and the whole units go into HP.
                // A gain of 300 adds 1 HP and keeps 44.
                boxer.stats[16] = gain - ((gain >> 8) << 8);
                boxer.stats[14] += gain >> 8;
                if(boxer.stats[14] > boxer.stats[12])
                {
                    boxer.stats[14] = boxer.stats[12];
                    return;
                }
            } else
            {
                boxer.stats[14] = boxer.stats[12];
                boxer.stats[16] = 0;
            }
    }

    /**
     * Restores SP only while the current entry's column 27 is 1, up to stats[13]. The fraction
     * below 256 is carried over in stats[17].
     */
    static void rechargeSp(Boxer boxer, boolean fullRefill)
    {
        MenuNav.dirtyHud = true;
        if(GameDataLoader.moveGrid[boxer.stats[1]][27] == 1)
            if(!fullRefill)
            {
                // The refill divides 51200 by 300, or for the player by 600 at condition 2 and 900
                // at condition 1, so a worn-out player refills slower. The AI always uses 300.
                int divisor = 300;
                if(boxer.stats[0] == 0)
                    if(GameState.condition == 2)
                        divisor = 600;
                    else
                    if(GameState.condition == 1)
                        divisor = 900;
                // 51200 is 200 in 8.8, so the per-frame increase of the accumulator is 200 over
                // the divisor: two thirds at 300, one third at 600 and two ninths at 900.
                int gain = ByteCodec.fixedDiv(51200, divisor << 8);
                // stats[34] builds up each frame, so SP recovery speeds up the longer no damage is
                // taken. Taking damage resets it to zero.
                boxer.stats[34] += gain;
                // The whole accumulator is added every frame, not just its increase, so recovery
                // per frame keeps rising until damage resets stats[34].
                gain = boxer.stats[17] + boxer.stats[34];
                boxer.stats[17] = gain - ((gain >> 8) << 8);
                boxer.stats[15] += gain >> 8;
                if(boxer.stats[15] > boxer.stats[13])
                {
                    boxer.stats[15] = boxer.stats[13];
                    return;
                }
            } else
            {
                boxer.stats[15] = boxer.stats[13];
                boxer.stats[17] = 0;
            }
    }

    /**
     * Difficulty scaling is done by the callers. A boxer already at 0 SP is left untouched,
     * including its regen accumulator.
     */
    private static void applySpDamage(Boxer boxer, int loss)
    {
        if(boxer.stats[15] > 0)
        {
            boxer.stats[34] = 0;
            boxer.stats[15] -= loss;
            if(boxer.stats[15] <= 0)
                boxer.stats[15] = 0;
            // The low-SP event fires only for the player, below a seventh of stats[11].
            if(boxer.stats[15] < (boxer.stats[11] / 7) && boxer.stats[0] == 0)
                GameEngine.showBubble(7, boxer.stats[0]);
        }
    }

    /**
     * Tests for exactly 0, which works because the damage path in advance clamps stats[14] at 0.
     */
    static boolean isHpEmpty(Boxer boxer)
    {
        if(boxer.stats[14] == 0)
            return true;
        else
            return false;
    }

    /**
     * Fills in missing timing data by playing each attack's animation on this boxer's sprite. Rows
     * with both columns 9 and 10 at 0 get their window from the first run of frames that have a
     * kind-2 part: column 9 is two frames before it, column 10 is its end, and column 34 is half
     * the time counted at 41 per step. The boxer's effect is left on the last animation set.
     */
    static void initHitWindows(Boxer boxer)
    {
        for(int i = 0; i < GameDataLoader.moveGrid.length; i++)
        {
            if(isAttackEntry(i))
                if(GameDataLoader.moveGrid[i][9] == 0 && GameDataLoader.moveGrid[i][10] == 0)
                {
                    int elapsedMs = 0;
                    int windowFound = 0;
                    boxer.effect.setAnim(GameDataLoader.moveGrid[i][1], 0);
                    while(!boxer.effect.isDone())
                    {
                        int frameId = boxer.effect.sprite.stepFrame(boxer.effect.anim, boxer.effect.frame);
                        boolean striking = false;
                        elapsedMs += 41;
                        for(int cellIndex = 0; cellIndex < boxer.effect.sprite.partCount(frameId); cellIndex++)
                            if(boxer.effect.sprite.partKind(frameId, cellIndex) == 2)
                            {
                                striking = true;
                                break;
                            }

                        if(striking)
                        {
                            if(windowFound == 0)
                            {
                                // If the first striking frame is 7, reached on the eighth step,
                                // this stores 5 and 8, and column 34 becomes 328/2 = 164.
                                GameDataLoader.moveGrid[i][9] = (short)(boxer.effect.frame - 2);
                                GameDataLoader.moveGrid[i][10] = (short)(boxer.effect.frame + 1);
                                windowFound = 1;
                                GameDataLoader.moveGrid[i][34] = (short)(elapsedMs / 2);
                            }
                        } else
                        if(windowFound != 0)
                        {
                            // The window is widened to the first frame after the striking run. If
                            // striking lasts to the end of the animation, it stays at the first
                            // striking frame plus 1.
                            GameDataLoader.moveGrid[i][10] = (short)boxer.effect.frame;
                            break;
                        }
                        boxer.effect.step();
                    }
                } else
                {
                    int elapsedMs = 0;
                    // Rows with a preset window compute column 34 from the step durations before
                    // column 9, times 41 and halved.
                    for(int k = 0; k < GameDataLoader.moveGrid[i][9]; k++)
                    {
                        elapsedMs += boxer.effect.sprite.stepDuration(GameDataLoader.moveGrid[i][1], k) * 41;
                        GameDataLoader.moveGrid[i][34] = (short)(elapsedMs / 2);
                    }

                }
            // This runs for every entry, not only attacks. Input frame limits set to -777 are
            // replaced by the entry's column 10, so the -777 marker is gone after the first call.
            for(int k = GameDataLoader.moveGrid[i][32]; k < GameDataLoader.moveGrid[i][32] + GameDataLoader.moveGrid[i][33]; k++)
            {
                if(GameDataLoader.inputGrid[k][3] == -777)
                    GameDataLoader.inputGrid[k][3] = GameDataLoader.moveGrid[i][10];
                if(GameDataLoader.inputGrid[k][4] == -777)
                    GameDataLoader.inputGrid[k][4] = GameDataLoader.moveGrid[i][10];
            }

        }

    }

    /**
     * Adds to the score stats[18]: reasons 0 and 2 give 1, reason 1 gives 2, reason 3 gives 4.
     * Reason 4 changes no score and only applies a -3 penalty change for the player in mode 6 when
     * the hit was not blocked; wasBlocked matters only for that reason.
     */
    private static void addPoints(Boxer boxer, int reason, boolean wasBlocked)
    {
        switch(reason)
        {
            case 0:
                boxer.stats[18]++;
                break;

            case 1:
                boxer.stats[18] += 2;
                break;

            case 2:
                boxer.stats[18]++;
                break;

            case 3:
                boxer.stats[18] += 4;
                break;

            case 4:
                if(BattleState.gameMode == 6 && !wasBlocked && boxer == BattleState.playerBoxer)
                    BattleState.addPenalty(-3);
                break;
        }
    }

    static void startCollapse(Boxer boxer)
    {
        // Down anims 49 and 50 switch to different collapse anims depending on the frame
        // reached, split at frames 11 and 24.
        if(boxer.effect.anim == 49)
        {
            // For example, reaching frame 15 of anim 49 switches to anim 87. Any other anim is
            // left unchanged.
            if(boxer.effect.frame < 11)
                boxer.effect.setAnim(86, 0);
            else
            if(boxer.effect.frame < 24)
                boxer.effect.setAnim(87, 0);
            else
                boxer.effect.setAnim(88, 0);
        } else
        if(boxer.effect.anim == 50)
        {
            if(boxer.effect.frame < 11)
                boxer.effect.setAnim(91, 0);
            else
                boxer.effect.setAnim(92, 0);
        }

    }

    /**
     * Kinds 2 and 11 are attacks. A negative index returns false before any table read, so the -1
     * used for an empty pending slot is handled.
     */
    private static boolean isAttackEntry(int i)
    {
        if(i < 0)
            return false;
        else
        if(((GameDataLoader.moveGrid[i][0] != 2)) && (GameDataLoader.moveGrid[i][0] != 11))
            return false;
        else
            return true;
    }

}
