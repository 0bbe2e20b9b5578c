/**
 * Update handlers for the linked and paired unit types, plus the helpers
 * that create, test and draw links and pairs.
 *
 * Each handler drives its own sprite animation and state phases and places
 * a temporary hitbox in slot 54.
 *
 * State layout per unit (indexed by BattleWorld.unitStates):
 *   [11] state        [10] timer      [9]  spriteSlot
 *   [12] facing       [4]  vx         [5]  vy
 *   [17] partner      [18] flipFlag   [35] link marker
 *   [14] pair partner [15] gapDist    [34] pair marker
 *   [13] link partner [22] ancOffX    [23] ancOffY
 *   [20] nodeOffX     [21] nodeOffY   [26] line direction
 *   [24] centreOffX   [25] centreOffY [27] spriteOffX
 *   [19] middle node  [33] pending hit source
 *   [38] trigger source [39] tether partner
 */
public final class Linkage extends BattleWorld {

    /**
     * Once its state [11] is non-zero, the unit plays its sprite and checks a radius-3 probe at
     * its centre offset, with y reduced by 600. Another side-0 unit touching it, other than type
     * 25, sends it back to state 0, but only while the timer [10] is above 5. Otherwise state 1
     * loads a 35-tick countdown as state 2, and killUnit runs when that countdown reaches 0. In
     * state 0 the sprite rests paused on frame 0.
     */
    public static void updateType26(int idx) {
        short spr = unitStates[idx][9];
        if (unitStates[idx][11] != 0) {
            AnimationControl.compactSequence(spr, 0);
            AnimationControl.startSprite(spr);
            // Centre offsets [24] and [25] are whole units, so they are scaled by 100 into the
            // hundredths used by positions. With x 12000 and [24] 10, cx is 13000.
            int cx = positions[0][idx] + unitStates[idx][24] * 100;
            int cy = positions[1][idx] + unitStates[idx][25] * 100 - 600;
            // Zero width and height with radius 3 give placeProbe's mode-1 probe. The collides
            // loop below must read slot 54 before any other call moves it.
            placeProbe(cx, cy, 0, 0, 0, 3);
            for (int i = 0; i < sideCounts[0]; i++) {
                short t = sideUnits[0][i];
                // Contact can cancel only while the timer is above 5. killUnit enters this unit at
                // state 2 with timer 5, so a unit set off by a blast can no longer be stopped and
                // blows up five ticks later.
                if (t != idx && collides(54, t, 0, 1) && unitStates[idx][10] > 5
                        && units[t][6] != 25) {
                    unitStates[idx][11] = 0;
                    return;
                }
            }
            // State 1 lasts only the entry tick: it loads 35 and becomes 2. The decrement below
            // runs in the same tick, so 34 remain after it.
            if (unitStates[idx][11] == 1) {
                unitStates[idx][10] = 35;
                unitStates[idx][11] = 2;
            }
            unitStates[idx][10]--;
            // Counting from state 1, the timer reaches 0 on the 35th active tick. [11] is cleared
            // before killUnit, which removes the unit.
            if (unitStates[idx][10] <= 0) {
                unitStates[idx][11] = 0;
                killUnit(idx);
            }
            return;
        }
        AnimationControl.setStraightSequence(spr);
        AnimationControl.setFrame(spr, 0);
        AnimationControl.pauseSprite(spr);
    }

    /**
     * This handler runs every tick, whatever the state [11]: the sprite always plays. The probe is
     * the unit's width units[0], starts at y -5000, and its height is the unit's own y in whole
     * units plus 50. Each side-0 unit caught in it loses 1 plus twice its weight (units[4] + [29])
     * from vy [5] and has [7] zeroed; with weight 10 + 5 that is 31.
     */
    public static void updateType8(int idx) {
        AnimationControl.setStraightSequence(unitStates[idx][9]);
        AnimationControl.startSprite(unitStates[idx][9]);
        int cx = positions[0][idx];
        int cy = positions[1][idx] / 100 + 50;
        int w = units[idx][0];
        placeProbe(cx, -5000, w, cy, 1, -1);
        for (int i = 0; i < sideCounts[0]; i++) {
            short t = sideUnits[0][i];
            if (collides(t, 54, 0, 1)) {
                unitStates[t][5] -= 1
                        + ((units[t][4] + unitStates[t][29]) << 1);
                unitStates[t][7] = 0;
            }
        }
    }

    /**
     * When started, the unit plays forward, or backward if flip flag [18] is set, and then pushes
     * what stands ahead through applyKnockback. The state is cleared on the same tick, so one
     * activation gives one push; while idle the sprite is only paused.
     */
    public static void updateType16(int idx) {
        short spr = unitStates[idx][9];
        if (unitStates[idx][11] != 0) {
            if (unitStates[idx][18] != 0) {
                AnimationControl.setBackwardSequence(spr);
            } else {
                AnimationControl.setStraightSequence(spr);
            }
            AnimationControl.startSprite(spr);
            applyKnockback(idx);
            unitStates[idx][11] = 0;
            return;
        }
        AnimationControl.pauseSprite(spr);
    }

    /**
     * Acts only on a tick when its state is set, and clears the state at the end. It picks one
     * target overlapping a 35 by 7 box below its grid point, draws a triangle from that point to
     * the target's centre, and starts the target if it is idle.
     */
    public static void updateType10(int idx) {
        if (unitStates[idx][11] == 0) {
            return;
        }
        short facing = unitStates[idx][12];
        // The grid point is the unit's x plus sprite offset [27] and half its width units[15], all
        // scaled to hundredths; y is the unit's own.
        int gridX = positions[0][idx]
                + unitStates[idx][27] * 100
                + units[idx][15] / 2 * 100;
        int gridY = positions[1][idx];
        positions[0][54] = gridX;
        positions[1][54] = gridY;
        // hitbox
        placeProbe(gridX, gridY + 700, 35, 7, 1, -1);
        // Facing 1 moves the box to start 3500 hundredths, its 35-unit width, left of the unit's
        // x, so the box ends at the unit.
        if (facing == 1) {
            positions[0][54] = positions[0][idx] - 3500;
        }
        int found = -1;
        // Side 0 is searched first. Only mode-1 units (units[8] == 1) overlapping the box count,
        // and the first match wins.
        for (int i = 0; i < sideCounts[0]; i++) {
            short t = sideUnits[0][i];
            if (units[t][8] != 1 || !collides(t, 54, 0, 1)) {
                continue;
            }
            // Types 26 and 27 are taken only when their facing [12] differs from this unit's; with
            // the same facing the search moves on.
            if (units[t][6] != 26 && units[t][6] != 27) {
                found = t;
                break;
            }
            if (unitStates[idx][12] != unitStates[t][12]) {
                found = t;
                break;
            }
        }
        // Side 1 is scanned only when side 0 gave nothing, and there any overlapping mode-1 unit
        // is accepted.
        if (found == -1) {
            for (int i = 0; i < sideCounts[1]; i++) {
                short t = sideUnits[1][i];
                if (units[t][8] != 1 || !collides(t, 54, 0, 1)) {
                    continue;
                }
                found = t;
                break;
            }
            if (found != -1) {
                int tx = gridX / 100;
                int ty = gridY / 100;
                // The triangle's two near vertices share the grid point's x and sit 4 and 10 units
                // below its y: with gridY 5000, ty is 50 and they are at 54 and 60. The far vertex
                // is the target's position in whole units plus its centre offsets.
                AnimationControl.addTriangle(tx, ty + 4, tx, ty + 14 - 4,
                        positions[0][found] / 100 + unitStates[found][24],
                        positions[1][found] / 100 + unitStates[found][25]);
                // A target already in a non-zero state keeps that state, so a running target is
                // not restarted.
                if (unitStates[found][11] == 0) {
                    unitStates[found][11] = 1;
                }
            }
        } else {
            int tx = gridX / 100;
            int ty = gridY / 100;
            AnimationControl.addTriangle(tx, ty + 4, tx, ty + 14 - 4,
                    positions[0][found] / 100 + unitStates[found][24],
                    positions[1][found] / 100 + unitStates[found][25]);
            if (unitStates[found][11] == 0) {
                unitStates[found][11] = 1;
            }
        }
        AnimationControl.setLayer(unitStates[idx][9], 0);
        // Clearing the state makes the triangle last one tick; the unit fires again only when
        // something sets [11] anew.
        unitStates[idx][11] = 0;
    }

    /**
     * While started, the sprite plays and the start passes to the unit's mutual link partner
     * through startLinkedUnits. The state is then cleared, so the pass-on happens once per
     * activation.
     */
    public static void updateType22(int idx) {
        short spr = unitStates[idx][9];
        if (unitStates[idx][11] != 0) {
            AnimationControl.startSprite(spr);
            startLinkedUnits(idx);
            unitStates[idx][11] = 0;
            return;
        }
        AnimationControl.pauseSprite(unitStates[idx][9]);
    }

    /**
     * A started unit pushes side-0 units sideways by 200 in vx [4], with the sign set by flip flag
     * [18]. State 1 acts only for type-4 units and uses two strips that push in opposite
     * directions. Any other non-zero state uses one thin strip at the unit's front edge. Every
     * started path clears the state, so each push lasts one tick.
     */
    public static void updateType4(int idx) {
        short spr = unitStates[idx][9];
        if (unitStates[idx][11] == 0) {
            AnimationControl.pauseSprite(unitStates[idx][9]);
            return;
        }
        if (unitStates[idx][18] != 0) {
            AnimationControl.setBackwardSequence(spr);
        } else {
            AnimationControl.setStraightSequence(spr);
        }
        AnimationControl.startSprite(spr);
        // For states other than 1, facing 0 puts the 2-wide strip at the right edge (x plus width
        // units[0]) and facing 1 puts it 200 hundredths left of x. The strip's y is 1000 below the
        // unit's y, and it is units[1] - 20 tall.
        if (unitStates[idx][11] != 1) {
            if (unitStates[idx][12] == 0) {
                placeProbe(positions[0][idx] + units[idx][0] * 100,
                        positions[1][idx] + 1000,
                        2, units[idx][1] - 20, 1, -1);
            } else {
                placeProbe(positions[0][idx] - 200,
                        positions[1][idx] + 1000,
                        2, units[idx][1] - 20, 1, -1);
            }
            for (int i = 0; i < sideCounts[0]; i++) {
                short t = sideUnits[0][i];
                // In this branch [7] is zeroed for every side-0 unit, overlapping or not; only the
                // overlapping ones get the push.
                unitStates[t][7] = 0;
                if (collides(t, 54, 0, 1)) {
                    if (unitStates[idx][18] == 0) {
                        // The cast back to short keeps vx in its 16-bit field, so a sum past 32767
                        // wraps to a negative value.
                        unitStates[t][4] = (short) (unitStates[t][4] + 200);
                    } else {
                        unitStates[t][4] = (short) (unitStates[t][4] - 200);
                    }
                }
            }
            unitStates[idx][11] = 0;
            return;
        }
        // Both strips are units[15] + 4 wide and 4 tall, and start 200 hundredths left of sprite
        // offset [27]. The first strip's y is units[14] in hundredths minus 400. The second also
        // adds units[16] and subtracts 200 instead. Unflipped, the first strip adds 200 and the
        // second subtracts 200; flipped, the signs swap.
        if (units[idx][6] == 4) {
            placeProbe(positions[0][idx]
                    + unitStates[idx][27] * 100 - 200,
                    positions[1][idx]
                    + units[idx][14] * 100 - 400,
                    units[idx][15] + 4, 4, 1, -1);
            for (int i = 0; i < sideCounts[0]; i++) {
                short t = sideUnits[0][i];
                if (collides(t, 54, 0, 1)) {
                    unitStates[t][7] = 0;
                    if (unitStates[idx][18] == 0) {
                        unitStates[t][4] = (short) (unitStates[t][4] + 200);
                    } else {
                        unitStates[t][4] = (short) (unitStates[t][4] - 200);
                    }
                }
            }
            placeProbe(positions[0][idx]
                    + unitStates[idx][27] * 100 - 200,
                    positions[1][idx]
                    + units[idx][14] * 100 + units[idx][16] * 100 - 200,
                    units[idx][15] + 4, 4, 1, -1);
            for (int i = 0; i < sideCounts[0]; i++) {
                short t = sideUnits[0][i];
                if (collides(t, 54, 0, 1)) {
                    unitStates[t][7] = 0;
                    if (unitStates[idx][18] == 0) {
                        unitStates[t][4] = (short) (unitStates[t][4] - 200);
                    } else {
                        unitStates[t][4] = (short) (unitStates[t][4] + 200);
                    }
                }
            }
        }
        // State 1 units of types other than 4 also arrive here and do nothing beyond clearing the
        // state.
        unitStates[idx][11] = 0;

    }

    public static void updateType28(int idx) {
        short spr = unitStates[idx][9];
        if (unitStates[idx][11] != 0) {
            AnimationControl.startSprite(spr);
            startLinkedUnits(idx);
            unitStates[idx][11] = 0;
            return;
        }
        AnimationControl.pauseSprite(unitStates[idx][9]);
    }

    /**
     * A pending hit source in [33] toggles the state and speeds that source up through boostSpeed,
     * so successive hits switch the unit between off and on. While it is on, nothing clears the
     * state, so the sprite keeps playing and startLinkedUnits runs again every tick.
     */
    public static void updateType14(int idx) {
        short spr = unitStates[idx][9];
        if (unitStates[idx][33] != -1) {
            short lidx;
            lidx = unitStates[idx][33];
            // [33] is set back to -1, meaning no hit pending, before the toggle, so each hit is
            // handled once.
            unitStates[idx][33] = -1;
            // XOR flips only the low bit: 0 becomes 1 and 1 becomes 0, while a state of 2 would
            // become 3 and stay on.
            unitStates[idx][11] ^= 1;
            boostSpeed(idx, lidx);
        }
        if (unitStates[idx][11] == 0) {
            AnimationControl.setStraightSequence(spr);
            AnimationControl.setFrame(spr, 0);
            AnimationControl.pauseSprite(spr);
            return;
        }
        AnimationControl.compactSequence(spr, 0);
        AnimationControl.startSprite(spr);
        startLinkedUnits(idx);
    }

    /**
     * A started unit plays once and pushes through applyKnockback, which takes its upward branch
     * when units[6] is 29; the state is cleared the same tick. Idle units rest paused on frame 0.
     */
    public static void updateType29(int idx) {
        short spr = unitStates[idx][9];
        if (unitStates[idx][11] == 0) {
            AnimationControl.setStraightSequence(spr);
            AnimationControl.setFrame(spr, 0);
            AnimationControl.pauseSprite(spr);
            return;
        } else {
            AnimationControl.setStraightSequence(spr);
            AnimationControl.compactSequence(spr, 0);
            AnimationControl.startSprite(spr);
            applyKnockback(idx);
        }
        unitStates[idx][11] = 0;
    }

    /**
     * When started, the unit shows frame 1, wakes mode-2 units (units[8] == 2) around its centre
     * on both sides, and clears its state; idle, it shows frame 0. Unlike most handlers here, it
     * sets state 1 on its targets without checking that they are idle.
     */
    public static void updateType30(int idx) {
        short spr = unitStates[idx][9];
        if (unitStates[idx][11] != 0) {
            AnimationControl.setFrame(spr, 1);
            AnimationControl.pauseSprite(spr);
            // cx and cy are the centre point. The radius-35 probe is placed 3500 hundredths up and
            // left of it, which centres the probe there.
            int cx = positions[0][idx]
                    + unitStates[idx][24] * 100;
            int cy = positions[1][idx]
                    + unitStates[idx][25] * 100;
            // hitbox
            placeProbe(cx - 3500, cy - 3500, 0, 0, 0, 35);
            for (int i = 0; i < sideCounts[0]; i++) {
                short t = sideUnits[0][i];
                if (t != idx && collides(t, 54, 0, 1)
                        && units[t][8] == 2) {
                    unitStates[t][11] = 1;
                }
            }
            // On side 1 a type-24 target is woken only when isFacing says it faces this unit; side
            // 0 has no such test.
            for (int i = 0; i < sideCounts[1]; i++) {
                short t = sideUnits[1][i];
                if (t != idx && collides(t, 54, 0, 1)
                        && units[t][8] == 2
                        && (units[t][6] != 24 || isFacing(t, idx))) {
                    unitStates[t][11] = 1;
                }
            }
            unitStates[idx][11] = 0;
            return;
        }
        AnimationControl.setFrame(spr, 0);
        AnimationControl.pauseSprite(spr);
    }

    /**
     * Four states run on a timer: 0 is idle on frame 0; 1 arms the timer; 2 plays frames 1 and 2
     * for 35 ticks unless touched; 3 plays frames 4 and 5 for 35 more ticks while vy drops by 650
     * each tick, and then killUnit blasts and removes the unit.
     */
    public static void updateType27(int idx) {
        short spr = unitStates[idx][9];
        switch (unitStates[idx][11]) {
            case 0:
                AnimationControl.setStraightSequence(spr);
                AnimationControl.setFrame(spr, 0);
                AnimationControl.pauseSprite(spr);
                return;
            case 1:
                unitStates[idx][10] = 35;
                unitStates[idx][11] = 2;
            // There is no break above: state 1 sets timer 35 and state 2, then runs the state-2
            // code in the same tick.
            case 2:
                // remaining holds the value from before the decrement. Counting from state 1 it
                // runs 35, 34, and so on, and reaches 1 on the 35th tick, which switches to frame
                // 3, state 3 and a fresh 35.
                int remaining = unitStates[idx][10];
                unitStates[idx][10] = (short) (unitStates[idx][10] - 1);
                if (remaining == 1) {
                    AnimationControl.setStraightSequence(spr);
                    AnimationControl.setFrame(spr, 3);
                    AnimationControl.pauseSprite(spr);
                    unitStates[idx][11] = 3;
                    unitStates[idx][10] = 35;
                } else {
                    AnimationControl.setSequence(spr, new byte[]{1, 2});
                    AnimationControl.startSprite(spr);

                    int cx = positions[0][idx]
                            + unitStates[idx][24] * 100;
                    int cy = positions[1][idx]
                            + unitStates[idx][25] * 100;
                    // The radius-3 probe sits 300 hundredths up and left of the centre point, so
                    // it is centred there. Any other touching side-0 unit except type 25 sends the
                    // unit back to state 0 and leaves the timer as it is.
                    placeProbe(cx - 300, cy - 300, 0, 0, 0, 3);
                    for (int i = 0; i < sideCounts[0]; i++) {
                        short t = sideUnits[0][i];
                        if ((t != idx) && collides(t, 54, 0, 1)) {
                            if (units[t][6] != 25) {
                                unitStates[idx][11] = 0;
                                return;
                            }
                        }
                    }
                }
                return;
            case 3:
                AnimationControl.setSequence(spr, new byte[]{4, 5});
                AnimationControl.startSprite(spr);
                // The timer counts 35 down to 0 over 35 ticks, and killUnit runs on the tick after
                // that, the 36th in state 3. killUnit's own entry into state 3 with timer 2 gives
                // the kill on the third tick.
                if (unitStates[idx][10] == 0) {
                    killUnit(idx);
                    return;
                }
                unitStates[idx][10] = (short) (unitStates[idx][10] - 1);
                // Each state-3 tick zeroes [7] and lowers vy by 650; the short cast keeps vy in 16
                // bits.
                unitStates[idx][7] = 0;
                unitStates[idx][5] = (short) (unitStates[idx][5] - 650);
                break;
        }
    }

    /**
     * Started units play once, forward or backward according to flip flag [18], and clear their
     * state the same tick; no probe or push is made. Idle units rest on frame 0.
     */
    public static void updateType13(int idx) {
        short spr = unitStates[idx][9];
        if (unitStates[idx][11] != 0) {
            if (unitStates[idx][18] != 0) {
                AnimationControl.setBackwardSequence(spr);
            } else {
                AnimationControl.setStraightSequence(spr);
            }
            AnimationControl.startSprite(spr);
            unitStates[idx][11] = 0;
            return;
        }
        AnimationControl.setFrame(spr, 0);
        AnimationControl.pauseSprite(spr);
    }

    /**
     * While started, the unit keeps playing and calls applyAreaEffect every tick, because nothing
     * in this path clears its state. It stops only when another side-0 unit touches its small
     * centre probe, unless that unit is of type 9, 26, 27 or 6.
     */
    public static void updateType25(int idx) {
        short spr = unitStates[idx][9];
        if (unitStates[idx][11] == 0) {
            AnimationControl.setStraightSequence(spr);
            AnimationControl.setFrame(spr, 0);
            AnimationControl.pauseSprite(spr);
            return;
        }
        AnimationControl.compactSequence(spr, 0);
        AnimationControl.startSprite(spr);
        int cx = positions[0][idx]
                + unitStates[idx][24] * 100;
        // The 300 taken from each axis matches radius 3, which centres the probe on the centre
        // point.
        cx -= 300;
        int cy = positions[1][idx]
                + unitStates[idx][25] * 100;
        cy -= 300;
        placeProbe(cx, cy, 0, 0, 0, 3);
        for (int i = 0; i < sideCounts[0]; i++) {
            short t = sideUnits[0][i];
            if (t != idx && collides(t, 54, 0, 1)) {
                if (units[t][6] != 9
                        && units[t][6] != 26
                        && units[t][6] != 27
                        && units[t][6] != 6) {
                    unitStates[idx][11] = 0;
                    return;
                }
            }
        }
        applyAreaEffect(idx);
    }

    /**
     * State 1 loads a two-tick delay and starts the sprite as state 2. State 2 counts the delay
     * down. Once the timer is 0, it plays frames 3 and 4 and runs applyAreaEffect on every later
     * tick, because nothing returns it to state 0. From state 1, the first area effect comes on
     * the fourth tick: timer 2, then 1, then 0, then fire.
     */
    public static void updateType21(int idx) {
        short spr = unitStates[idx][9];
        // Layer 0 is set on every tick, in every state.
        AnimationControl.setLayer(spr, 0);
        switch (unitStates[idx][11]) {
            case 0:
                AnimationControl.setStraightSequence(spr);
                AnimationControl.setFrame(spr, 0);
                AnimationControl.pauseSprite(spr);
                return;
            case 1:
                unitStates[idx][10] = 2;
                AnimationControl.setStraightSequence(spr);
                AnimationControl.startSprite(spr);
                unitStates[idx][11] = 2;
                return;
            case 2:
                if (unitStates[idx][10] == 0) {
                    AnimationControl.setSequence(spr, new byte[]{3, 4});
                    AnimationControl.startSprite(spr);
                    AnimationControl.refreshFrame(spr);
                    applyAreaEffect(idx);
                    return;
                }
                // While the timer is above 0 it only counts down. States other than 0, 1 and 2
                // fall out of the switch with only the layer call done.
                unitStates[idx][10]--;
                break;
        }
    }

    /**
     * A started unit plays in the direction of flip flag [18] and spreads to type-15 units on side
     * 1 inside a probe of radius units[9] + 4. It then spreads to its link partner and clears its
     * state. Each unit it wakes records it in [38] and skips it when spreading, so a unit does not
     * wake the one that woke it.
     */
    public static void updateType15(int idx) {
        short spr = unitStates[idx][9];
        if (unitStates[idx][11] != 0) {
            if (unitStates[idx][18] != 0) {
                AnimationControl.setBackwardSequence(spr);
            } else {
                AnimationControl.setStraightSequence(spr);
            }
            AnimationControl.startSprite(spr);
            // The probe's corner sits 400 hundredths up and left of the unit's position, and side
            // 1 goes into units[54][3].
            placeProbe(positions[0][idx] - 4 * 100,
                    positions[1][idx] - 4 * 100,
                    0,
                    0,
                    1, units[idx][9] + 4);
            for (int i = 0; i < sideCounts[1]; i++) {
                short t = sideUnits[1][i];
                if (t != idx && t != unitStates[idx][38]
                        && collides(t, 54, 0, 1)) {
                    if (units[t][6] == 15) {
                        // Only an idle type-15 unit is started and told its source. Every
                        // overlapping type-15 unit, idle or not, gets the opposite of this unit's
                        // flip flag.
                        if (unitStates[t][11] == 0) {
                            unitStates[t][11] = 1;
                            unitStates[t][38] = (short) idx;
                        }
                        unitStates[t][18] = (short) (1 ^ unitStates[idx][18]);
                    }
                }
            }
            startLinkedUnits(idx);
            unitStates[idx][11] = 0;
            return;
        }

        AnimationControl.pauseSprite(spr);
        // Clearing [38] while idle lets the next activation come from any unit, including the one
        // that started this unit last time.
        unitStates[idx][38] = -1;
    }

    /**
     * Runs the balance between idx and its partner in [17], which must be a valid index because its
     * sprite is read first. Field [26] of the two is always set to opposite values, 1 and 2. A
     * pending hit source in [33] swaps them and launches the source back.
     */
    public static void updateType3(int idx) {
        short spr = unitStates[idx][9];
        short dspr = unitStates[unitStates[idx][17]][9];
        if (unitStates[idx][11] == 0) {
            unitStates[idx][26] = 2;
            unitStates[unitStates[idx][17]][26] = 1;
            // In state 0 the resting setup is [26] 2 here and 1 on the partner; a pending hit
            // reverses both before the triggers run.
            if (unitStates[idx][33] != -1) {
                short source = unitStates[idx][33];
                unitStates[idx][33] = -1;
                EntityManager.setDirection(idx, 1);
                unitStates[idx][26] = 1;
                unitStates[unitStates[idx][17]][26] = 2;
                // While idx is at mode 0, trigger cannot re-enter this balance through idx
                // as both pairs are resolved. Mode 5 is restored afterwards.
                units[idx][8] = 0;
                trigger(idx);
                trigger(unitStates[idx][17]);
                units[idx][8] = 5;
                AnimationControl.setStraightSequence(spr);
                AnimationControl.startSprite(spr);
                AnimationControl.setStraightSequence(dspr);
                AnimationControl.startSprite(dspr);
                // The source is thrown back with both speed components set to minus the absolute
                // sum of its vx and vy, with 1000 as the least. For vx 300 and vy -900 the sum is
                // -600, which is raised to 1000, giving vx -1000 and vy -1000.
                short spd = (short) Math.abs(unitStates[source][4]
                        + unitStates[source][5]);
                if (spd < 1000) {
                    spd = 1000;
                }
                unitStates[source][4] = (short) -spd;
                unitStates[source][5] = (short) -spd;
                return;
            } else {
                AnimationControl.setStraightSequence(spr);
                AnimationControl.setFrame(spr, 0);
                AnimationControl.pauseSprite(spr);
                AnimationControl.setStraightSequence(dspr);
                AnimationControl.setFrame(dspr, 0);
                AnimationControl.pauseSprite(dspr);
            }
        } else {
            // A non-zero state holds both sprites on frame 2, with [26] 1 here and 2 on the
            // partner. A hit here clears [33] without launching the source, sets direction 0, and
            // reverses [26] before the triggers.
            unitStates[idx][26] = 1;
            unitStates[unitStates[idx][17]][26] = 2;
            AnimationControl.setStraightSequence(spr);
            AnimationControl.setFrame(spr, 2);
            AnimationControl.pauseSprite(spr);
            AnimationControl.setStraightSequence(dspr);
            AnimationControl.setFrame(dspr, 2);
            AnimationControl.pauseSprite(dspr);
            if (unitStates[idx][33] != -1) {
                unitStates[idx][33] = -1;
                EntityManager.setDirection(idx, 0);
                unitStates[idx][26] = 2;
                unitStates[unitStates[idx][17]][26] = 1;
                units[idx][8] = 0;
                trigger(idx);
                trigger(unitStates[idx][17]);
                units[idx][8] = 5;
                AnimationControl.setStraightSequence(spr);
                AnimationControl.startSprite(spr);
                AnimationControl.setStraightSequence(dspr);
                AnimationControl.startSprite(dspr);
            }
        }
        // This runs when both balance units are paired and both pair partners have units[3] == 0.
        // Direction then follows their weights units[4] + [29]: 1 when idx's side is heavier, else
        // 0. A tie shows frame 1 on both sprites and sets 2.
        if (isChained(unitStates[idx][17]) && isChained(idx)) {
            short idx1 = unitStates[idx][14];
            short idx2 = unitStates[unitStates[idx][17]][14];
            if (units[idx1][3] == 0 && units[idx2][3] == 0) {
                int dist1 = units[idx1][4]
                        + unitStates[idx1][29];
                int dist2 = units[idx2][4]
                        + unitStates[idx2][29];
                // With weights 12 and 9 the direction is 1, and with 9 and 12 it is 0. With 10 and
                // 10 it is first set to 0 and then to 2, with frame 1 shown.
                if (dist1 > dist2) {
                    EntityManager.setDirection(idx, 1);
                } else {
                    EntityManager.setDirection(idx, 0);
                }
                if (dist1 == dist2) {
                    AnimationControl.setStraightSequence(spr);
                    AnimationControl.setFrame(spr, 1);
                    AnimationControl.pauseSprite(spr);
                    AnimationControl.setStraightSequence(dspr);
                    AnimationControl.setFrame(dspr, 1);
                    AnimationControl.pauseSprite(dspr);
                    EntityManager.setDirection(idx, 2);
                }
            }
        }
    }

    /**
     * The same balance as updateType3 with frames 0 and 2 swapped, backward playback on a hit, and
     * the source launched with positive x speed.
     */
    public static void updateType37(int idx) {
        short dspr = unitStates[unitStates[idx][17]][9];
        short spr = unitStates[idx][9];
        if (unitStates[idx][11] == 0) {
            unitStates[idx][26] = 2;
            unitStates[unitStates[idx][17]][26] = 1;
            if (unitStates[idx][33] != -1) {
                int source = unitStates[idx][33];
                unitStates[idx][33] = -1;
                EntityManager.setDirection(idx, 1);
                unitStates[idx][26] = 1;
                unitStates[unitStates[idx][17]][26] = 2;
                units[idx][8] = 0;
                trigger(idx);
                trigger(unitStates[idx][17]);
                units[idx][8] = 5;
                AnimationControl.setBackwardSequence(dspr);
                AnimationControl.startSprite(dspr);
                AnimationControl.setBackwardSequence(spr);
                AnimationControl.startSprite(spr);
                // The least speed of 1000 is the same as in updateType3, but vx comes out
                // positive: vx -200 and vy 1500 sum to 1300, so the source leaves with vx 1300 and
                // vy -1300.
                int spd = Math.abs(unitStates[source][4]
                        + unitStates[source][5]);
                if (spd < 1000) {
                    spd = 1000;
                }
                unitStates[source][4] = (short) spd;
                unitStates[source][5] = (short) -spd;
                unitStates[idx][33] = -1;
                return;
            } else {
                AnimationControl.setStraightSequence(dspr);
                AnimationControl.setFrame(dspr, 2);
                AnimationControl.pauseSprite(dspr);
                AnimationControl.setStraightSequence(spr);
                AnimationControl.setFrame(spr, 2);
                AnimationControl.pauseSprite(spr);
            }
        } else {
            AnimationControl.setStraightSequence(dspr);
            AnimationControl.setFrame(dspr, 0);
            AnimationControl.pauseSprite(dspr);
            AnimationControl.setStraightSequence(spr);
            AnimationControl.setFrame(spr, 0);
            AnimationControl.pauseSprite(spr);
            unitStates[idx][26] = 1;
            unitStates[unitStates[idx][17]][26] = 2;
            if (unitStates[idx][33] != -1) {
                unitStates[idx][33] = -1;
                EntityManager.setDirection(idx, 0);
                unitStates[idx][26] = 2;
                unitStates[unitStates[idx][17]][26] = 1;
                units[idx][8] = 0;
                trigger(idx);
                trigger(unitStates[idx][17]);
                units[idx][8] = 5;
                AnimationControl.setStraightSequence(dspr);
                AnimationControl.startSprite(dspr);
                AnimationControl.setStraightSequence(spr);
                AnimationControl.startSprite(spr);
            }
        }
        if (isChained(unitStates[idx][17]) && isChained(idx)) {
            short idx1 = unitStates[idx][14];
            short idx2 = unitStates[unitStates[idx][17]][14];
            if (units[idx1][3] == 0 && units[idx2][3] == 0) {
                int dist1 = units[idx1][4]
                        + unitStates[idx1][29];
                int dist2 = units[idx2][4]
                        + unitStates[idx2][29];
                if (dist1 > dist2) {
                    EntityManager.setDirection(idx, 1);
                } else {
                    EntityManager.setDirection(idx, 0);
                }
                if (dist1 == dist2) {
                    AnimationControl.setStraightSequence(dspr);
                    AnimationControl.setFrame(dspr, 1);
                    AnimationControl.pauseSprite(dspr);
                    AnimationControl.setStraightSequence(spr);
                    AnimationControl.setFrame(spr, 1);
                    AnimationControl.pauseSprite(spr);
                    EntityManager.setDirection(idx, 2);
                }
            }
        }
    }

    /**
     * Idle units keep the timer at 35. A started unit counts down one per tick and clears its own
     * state, so the count runs on only while something restarts it every tick; any idle tick in
     * between reloads 35. If the unit is held on, the timer goes 34, 33 and so on, and killUnit
     * runs on the 34th tick, when it reaches 1.
     */
    public static void updateType44(int idx) {
        short spr = unitStates[idx][9];
        if (unitStates[idx][11] == 0) {
            AnimationControl.setStraightSequence(spr);
            AnimationControl.setFrame(spr, 0);
            AnimationControl.pauseSprite(spr);
            unitStates[idx][10] = 35;
            return;
        }

        AnimationControl.setStraightSequence(spr);
        AnimationControl.compactSequence(spr, 0);
        AnimationControl.startSprite(spr);
        // A timer of 0 is reloaded to 35 before the decrement, so the count never goes below 0.
        if (unitStates[idx][10] == 0) {
            unitStates[idx][10] = 35;
        }
        unitStates[idx][10] = (short) (unitStates[idx][10] - 1);
        unitStates[idx][11] = 0;
        if (unitStates[idx][10] == 1) {
            killUnit(idx);
        }
    }

    // Blast centred on the unit: pushes nearby units away, removes breakable ones, then the unit itself.
    private static void killUnit(int id) {
        int effect = AnimationControl.addManagedSprite(32);
        // sx and sy are the unit's centre in whole units: x plus sprite offset [27] plus half the
        // width units[15], and y plus units[14] plus half the height units[16].
        int sx = positions[0][id] / 100
                + unitStates[id][27]
                + units[id][15] / 2;
        int sy = positions[1][id] / 100
                + units[id][14]
                + units[id][16] / 2;
        // The radius-44 probe's corner is 4400 hundredths up and left of the centre, so the probe
        // is centred on the blast. The push below reads the centre back from slot 54, so no probe
        // may be placed before that loop ends.
        placeProbe(sx * 100 - 4400, sy * 100 - 4400, 0, 0, 0, 44);

        // Subtracting half the frame size of sprite 32 centres the effect on the blast.
        AnimationControl.setPosition(effect, sx - AnimationControl.getFrameWidth(32) / 2,
                sy - AnimationControl.getFrameHeight(32) / 2);
        AnimationControl.setStraightSequence(effect);
        AnimationControl.setFrameDelay(effect, 9);
        AnimationControl.startSprite(effect);
        for (int i = 0; i < sideCounts[0]; i++) {
            short t = sideUnits[0][i];
            if (t != id) {
                if (collides(54, t, 0, 1)) {
                    // Units in the blast are set off in turn: type 26 goes straight to state 2
                    // with 5 ticks left, type 27 to state 3 with 2 ticks, and type 9 has its timer
                    // raised by one.
                    if (units[t][6] == 26) {
                        unitStates[t][11] = 2;
                        unitStates[t][10] = 5;
                    }
                    if (units[t][6] == 27) {
                        unitStates[t][11] = 3;
                        unitStates[t][10] = 2;
                    }
                    if (units[t][6] == 9) {
                        unitStates[t][10]++;
                    }
                    // tx and ty undo the 4400 offset to get the blast centre back from slot 54. vx
                    // and vy become the vector from that centre to the unit's centre in
                    // hundredths: a unit whose centre is 500 right of the blast gets vx 500, and
                    // farther units are pushed harder.
                    int tx = positions[0][54] + 4400;
                    int ty = positions[1][54] + 4400;
                    int ux = positions[0][t] + (unitStates[t][27]
                            + units[t][15] / 2) * 100;
                    int uy = positions[1][t] + (units[t][14]
                            + units[t][16] / 2) * 100;
                    unitStates[t][4] = (short) (ux - tx);
                    unitStates[t][5] = (short) (uy - ty);
                }
                // These resets apply to every other side-0 unit, inside the blast or not, and
                // contactTicks is zeroed whenever there is any such unit.
                unitStates[t][7] = 0;
                unitStates[t][37] = 0;
                BattleWorld.contactTicks = 0;
            }
        }
        // A second probe of radius 22 around the same centre finds side-1 units. Those with
        // units[19] non-zero are collected first and removed only after the scan, so the loop
        // never removes while reading sideUnits[1].
        placeProbe(sx * 100 - 2200, sy * 100 - 2200, 0, 0, 0, 22);
        int bc = 0;
        int[] bt = new int[sideCounts[1]];
        for (int j = 0; j < sideCounts[1]; j++) {
            short t = sideUnits[1][j];
            if (t != id && collides(54, t, 0, 1)) {
                if (units[t][19] != 0) {
                    bt[bc++] = t;
                }
            }
        }
        for (int j = 0; j < bc; j++) {
            EntityManager.remove(bt[j]);
        }
        // The unit itself is removed last, after its position has served for both probes and the
        // effect.
        EntityManager.remove(id);
    }

    /**
     * Pushes side-0 units caught in a probe next to the unit. Type 29 uses a box 7 wide and 73
     * tall whose y is units[14] in hundredths minus 7300, and lowers vy by 220. Other types use a
     * 73-wide box of the unit's height units[1] at its front, and add 110 to vx, or -110 when
     * facing 1.
     */
    private static void applyKnockback(int idx) {
        int push = 110;
        int facing = unitStates[idx][12];
        if (units[idx][6] == 29) {
            placeProbe(positions[0][idx]
                    + unitStates[idx][27]
                    + units[idx][15] * 100 - 300,
                    positions[1][idx]
                    + units[idx][14]
                    * 100 - 7300,
                    7,
                    73, 1, -1);
            if (facing == 1) {
                positions[0][54] = positions[0][idx]
                        + unitStates[idx][27] + 300;
            }
        } else {
            placeProbe(positions[0][idx] + units[idx][0] * 100,
                    positions[1][idx],
                    73, units[idx][1], 1, -1);
            if (facing == 1) {
                positions[0][54] = positions[0][idx] - 7300;
                push = -110;
            }
        }
        for (int i = 0; i < sideCounts[0]; i++) {
            short t = sideUnits[0][i];
            if (idx == t || !collides(t, 54, 0, 1)) {
                continue;
            }
            if (units[idx][6] != 29) {
                // Chained units (paired through [14]) get 500 more in the facing direction: facing
                // 0 adds 610 in all, and facing 1 subtracts 610.
                if (!isChained(t)) {
                    unitStates[t][4] = (short) (unitStates[t][4] + push);
                } else if (facing == 1) {
                    unitStates[t][4] = (short) (unitStates[t][4] + push - 500);
                } else {
                    unitStates[t][4] = (short) (unitStates[t][4] + push + 500);
                }
            } else {
                unitStates[t][5] = (short) (unitStates[t][5]
                        - (push << 1));
            }
            // A vy from 0 up to the unit's weight (units[4] + [29]), inclusive, is lowered by a
            // further 60: with weight 15, a vy of 10 becomes -50.
            if (unitStates[t][5] >= 0
                    && unitStates[t][5] <= units[t][4] + unitStates[t][29]) {
                unitStates[t][5] = (short) (unitStates[t][5] - 60);
            }
            unitStates[t][7] = 0;
            // Because && binds tighter than ||, mode-1 units are stopped (state 0), except types
            // 26 and 27, which stop only when they face the other way and are in state 1.
            if (units[t][8] == 1 && (units[t][6] != 26
                    && units[t][6] != 27
                    || unitStates[t][12] != unitStates[idx][12]
                    && unitStates[t][11] == 1)) {
                unitStates[t][11] = 0;
            }
        }
    }

    /**
     * Acts only for type-20 units. The probe ahead of the unit is always placed, even when alert
     * is false. With alert set, idle mode-2 units caught in it are woken.
     */
    public static void alertUnitsAhead(int idx, boolean alert) {
        if (units[idx][6] == 20) {
            if (unitStates[idx][12] == 0) {
                placeProbe(positions[0][idx]
                        + units[idx][0] * 100,
                        positions[1][idx],
                        32,
                        units[idx][1], 1, -1);
            } else {
                // Facing 1 starts the 35-wide box 3200 hundredths left of x, so it covers 32 units
                // to the left and 3 units of the unit itself. Facing 0 uses a 32-wide box that
                // starts at the right edge.
                placeProbe(positions[0][idx] - 100 * 35
                        + 300,
                        positions[1][idx],
                        35,
                        units[idx][1], 1, -1);
            }
            if (!alert) {
                return;
            }
            for (int i = 0; i < sideCounts[0]; i++) {
                short t = sideUnits[0][i];
                if (units[t][8] == 2
                        && collides(t, 54, 0, 1)
                        && unitStates[t][11] == 0) {
                    unitStates[t][11] = 1;
                }
            }
            for (int i = 0; i < sideCounts[1]; i++) {
                short t = sideUnits[1][i];
                // On side 1, type 22 needs the same facing and type 24 needs isFacing. Only
                // state-0 units are started.
                if (units[t][8] == 2
                        && collides(t, 54, 0, 1)
                        && (units[t][6] != 22
                        || unitStates[t][12] == unitStates[idx][12])
                        && (units[t][6] != 24
                        || isFacing(t, idx))
                        && unitStates[t][11] == 0) {
                    unitStates[t][11] = 1;
                }
            }
        }
    }

    /**
     * Only idx's link partner can match: a mutual link needs each unit's [13] to point at the
     * other, and idx holds one value. The partner must also be a mode-4 unit on side 1. It is
     * started if idle and always copies idx's flip flag [18].
     */
    private static void startLinkedUnits(int idx) {
        for (int i = 0; i < sideCounts[1]; i++) {
            short t = sideUnits[1][i];
            if (units[t][8] == 4
                    && isMutuallyLinked(idx, t)) {
                // A type-15 partner is started only if it is neither idx itself nor the unit that
                // woke idx ([38]). It then records idx as its own source, the same guard
                // updateType15 uses.
                if (units[t][6] == 15) {
                    if (t != idx && t != unitStates[idx][38]
                            && unitStates[t][11] == 0) {
                        unitStates[t][11] = 1;
                        unitStates[t][38] = (short) idx;
                    }
                } else {
                    if (unitStates[t][11] == 0) {
                        unitStates[t][11] = 1;
                    }
                    // A type-4 partner also takes idx's facing [12], which decides where
                    // updateType4 places its front strip.
                    if (units[t][6] == 4) {
                        unitStates[t][12] = unitStates[idx][12];
                    }
                }
                unitStates[t][18] = unitStates[idx][18];
            }
        }
    }

    /**
     * Wakes idle units around the unit's centre by three rules. Side-0 mode-1 units whose centre
     * is within 11 units are woken. Any side-0 unit touching the radius-11 probe is woken, and
     * type 9 also counts its timer up. Side-1 mode-1 units touching the probe are woken when this
     * unit's y is past their y plus half of ([27] + units[16]) in hundredths.
     */
    private static void applyAreaEffect(int idx) {
        int cx = positions[0][idx] + unitStates[idx][24] * 100;
        cx -= 1100;
        int cy = positions[1][idx] + unitStates[idx][25] * 100;
        cy -= 1100;
        placeProbe(cx, cy, 0, 0, 1, 11);
        for (int i = 0; i < sideCounts[0]; i++) {
            short t = sideUnits[0][i];
            if (t != idx) {
                if (units[t][8] == 1) {
                    int ddx = positions[0][t] / 100
                            + unitStates[t][24];
                    ddx -= positions[0][idx] / 100;
                    ddx -= unitStates[idx][24];
                    int ddy = positions[1][t] / 100
                            + unitStates[t][25];
                    ddy -= positions[1][idx] / 100;
                    ddy -= unitStates[idx][25];
                    // The distance test uses whole units and no probe: dx 6 and dy 9 give 117,
                    // which is inside, while dx 8 and dy 8 give 128, which is outside.
                    if (ddx * ddx + ddy * ddy < 121
                            && unitStates[t][11] == 0) {
                        unitStates[t][11] = 1;
                    }
                }
                if (collides(t, 54, 0, 1)) {
                    if (unitStates[t][11] == 0) {
                        unitStates[t][11] = 1;
                    }
                    // Type-9 units touching the probe get [10] raised on every call, so a unit
                    // that calls this each tick raises it once per tick.
                    if (units[t][6] == 9) {
                        unitStates[t][10]++;
                    }
                }
            }
        }
        for (int i = 0; i < sideCounts[1]; i++) {
            short t = sideUnits[1][i];
            if (t != idx && collides(t, 54, 0, 1)) {
                if (units[t][8] == 1) {
                    if (positions[1][idx] > positions[1][t] + (unitStates[t][27] * 100
                            + units[t][16] * 100) / 2) {
                        if (unitStates[t][11] == 0) {
                            unitStates[t][11] = 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only when idx and its pair partner [14] point at each other. A partner with units[3] ==
     * 0 first has [7] zeroed, and gets vy -500 when idx's [26] is 1. The rest runs only if
     * checkPath finds that the line between them crosses the partner's edge.
     */
    public static void trigger(int idx) {
        short pidx = unitStates[idx][14];
        if (!isPairedWith(idx, pidx)) {
            return;
        }
        if (units[pidx][3] == 0) {
            unitStates[pidx][7] = 0;
            // Only a [26] value of 1 sets a speed; other values leave vy as it is.
            switch (unitStates[idx][26]) {
                case 1:
                    unitStates[pidx][5] = (short) -500;
                    break;
            }
        }
        if (!checkPath(idx, pidx)) {
            return;
        }
        // For a partner of type 3 or 37, slot 54 is recorded as its balance partner's hit source, and
        // the resolver matching that unit's type runs. Other mode-5 partners are only started from
        // state 0.
        if (units[pidx][8] == 5) {
            if (units[pidx][6] == 3 || units[pidx][6] == 37) {
                unitStates[unitStates[pidx][17]][33] = 54;
                if (units[unitStates[pidx][17]][6] == 3) {
                    updateType3(unitStates[pidx][17]);
                } else {
                    updateType37(unitStates[pidx][17]);
                }
            } else if (unitStates[pidx][11] == 0) {
                unitStates[pidx][11] = 1;
            }
        }
    }

    // Places the shared hitbox in slot 54.
    public static void placeProbe(int x, int y, int width, int height, int side, int radius) {
        // Slot 54 is one shared hitbox. Each call overwrites the last, so a caller must finish its
        // collides loop before the next call. The first two arguments become slot 54's position in
        // hundredths, the next two go to units[54][15] and [16], and the fifth goes to
        // units[54][3]. A radius of -1 sets mode 2 and leaves units[54][9] as it was; any other
        // radius is stored with mode 1.
        positions[0][54] = x;
        positions[1][54] = y;
        units[54][15] = (short) width;
        units[54][16] = (short) height;
        units[54][3] = (short) side;
        if (radius != -1) {
            units[54][9] = (short) radius;
            units[54][11] = 1;
        } else {
            units[54][11] = 2;
        }
        // Clearing [17] and [19] leaves slot 54 with no balance partner and no middle node, so
        // isChainFixed returns false when slot 54 is its first argument.
        unitStates[54][17] = -1;
        unitStates[54][19] = -1;
    }

    /**
     * Links two units if canLink allows, and returns the new marker unit (spawn type 17), or -1.
     * The marker's [13] names idx1 and idx1's names idx2, which is how placeBetween reaches both
     * ends and sets the marker midway between their nodes [20] and [21].
     */
    public static int addLink(int idx1, int idx2) {
        int idx3;
        if (!canLink(idx1, idx2)) {
            return -1;
        }
        unitStates[idx1][13] = (short) idx2;
        unitStates[idx2][13] = (short) idx1;
        idx3 = EntityManager.spawn(17, 0, 0, false);
        unitStates[idx1][35] = (short) idx3;
        unitStates[idx2][35] = (short) idx3;
        unitStates[idx3][13] = (short) idx1;
        placeBetween(idx3, 20, 21, 13);
        return idx3;
    }

    /**
     * dx and dy are field numbers, not distances: the offsets are read from those fields in whole
     * units. lidx's field type names idx1, and idx1's names idx2; for type 14 with a shared middle
     * node, that node takes idx2's place.
     */
    public static void placeBetween(int lidx, int dx, int dy, int type) {
        int var = 100;
        short idx1 = unitStates[lidx][type];
        short idx2 = unitStates[idx1][type];
        if (type == 14 && isChainFixed(idx1, idx2)) {
            idx2 = unitStates[idx1][19];
        }
        // The two ends are ordered on each axis so the halved difference is never negative, and
        // integer division then always rounds toward the lower end. With 1000 and 1301 the result
        // is 1000 + 150 = 1150; halving -301 from 1301 would give 1151.
        if (positions[0][idx1] + unitStates[idx1][dx] * 100
                < positions[0][idx2] + unitStates[idx2][dx] * 100) {
            short temp = idx2;
            idx2 = idx1;
            idx1 = temp;
        }
        positions[0][lidx] = (positions[0][idx1] + unitStates[idx1][dx] * var
                - positions[0][idx2] - unitStates[idx2][dx] * var) / 2
                + positions[0][idx2] + unitStates[idx2][dx] * var;
        if (positions[1][idx1] + unitStates[idx1][dy] * var
                < positions[1][idx2] + unitStates[idx2][dy] * var) {
            short temp = idx2;
            idx2 = idx1;
            idx1 = temp;
        }
        positions[1][lidx] = (positions[1][idx1] + unitStates[idx1][dy] * var
                - positions[1][idx2] - unitStates[idx2][dy] * var) / 2
                + positions[1][idx2] + unitStates[idx2][dy] * var;
    }

    /**
     * Gives the squared distance between the two link nodes in whole units, using node offsets
     * [20] and [21]; nodes 30 and 40 apart give 2500.
     */
    public static int distanceSquared(int idx1, int idx2) {
        int var = 100;
        int ax = positions[0][idx1] / var
                + unitStates[idx1][20];
        int bx = positions[0][idx2] / var
                + unitStates[idx2][20];
        int ay = positions[1][idx1] / var
                + unitStates[idx1][21];
        int by = positions[1][idx2] / var
                + unitStates[idx2][21];
        return (ax - bx) * (ax - bx) + (ay - by) * (ay - by);
    }

    /**
     * Unlinks only a mutual link and removes the marker unless it is -1. Otherwise it changes
     * nothing and returns false.
     */
    public static boolean unlink(int idx1, int idx2, int marker) {
        if (!isMutuallyLinked(idx1, idx2)) {
            return false;
        }
        // Both [13] fields go to -1, while the marker ids in [35] are left as they are.
        unitStates[idx1][13] = -1;
        unitStates[idx2][13] = -1;
        if (marker != -1) {
            EntityManager.remove(marker);
        }
        return true;
    }

    /**
     * A null state row counts as not linked. Otherwise [13] must name a unit that names this one
     * back.
     */
    public static boolean isLinked(int idx) {
        if (unitStates[idx] == null) {
            return false;
        }
        if (unitStates[idx][13] == -1) {
            return false;
        }
        return isMutuallyLinked(idx, unitStates[idx][13]);
    }

    public static boolean canLink(int idx1, int idx2) {
        if (isMutuallyLinked(idx1, idx2)) {
            return false;
        }
        if (idx1 == idx2) {
            return false;
        }
        if (!canTakeLink(idx1)) {
            return false;
        }
        if (!canTakeLink(idx2)) {
            return false;
        }
        // 2704 is 52 squared, so the nodes must be closer than 52 units. Offsets of 30 and 40
        // (2500) link, while 40 and 40 (3200) do not.
        if (distanceSquared(idx1, idx2) < 2704) {
            return true;
        }
        return false;
    }

    /**
     * A zero in either node offset [20] or [21] means the unit has no link node. [13] must be -1,
     * so each unit holds at most one link.
     */
    public static boolean canTakeLink(int idx) {
        if (unitStates[idx][21] == 0) {
            return false;
        }
        if (unitStates[idx][20] == 0) {
            return false;
        }
        if (unitStates[idx][13] != -1) {
            return false;
        }
        return true;
    }

    /**
     * Mirrors isMutuallyLinked for the pair field [14]: both indices are not -1, both rows exist,
     * and each names the other.
     */
    public static boolean isPairedWith(int idx1, int idx2) {
        if (idx1 == -1 || idx2 == -1) {
            return false;
        }
        if (unitStates[idx1] == null || unitStates[idx2] == null) {
            return false;
        }
        if (unitStates[idx1][14] == -1 || unitStates[idx2][14] == -1) {
            return false;
        }
        if (unitStates[idx1][14] != idx2
                || unitStates[idx2][14] != idx1) {
            return false;
        }
        // A unit whose [14] names itself passes the mutual test when idx2 equals idx1, so it is
        // excluded here.
        if (idx1 == unitStates[idx1][14]) {
            return false;
        }
        return true;
    }

    /**
     * Pairs two distinct units that are not yet paired with each other. Both store the anchor
     * distance from computeGap in [15] and each other in [14]. A spawned type-18 marker, recorded
     * in [34] of both, is placed midway between the anchors [22] and [23], and a line is drawn
     * between the anchors. Returns the marker, or -1 when canPairWith refuses.
     */
    public static int pairUnitsChain(int idx1, int idx2) {
        int idx3;
        if (!canPairWith(idx1, idx2)) {
            return -1;
        }
        int gap = computeGap(idx1, idx2);
        unitStates[idx1][15] = unitStates[idx2][15] = (short) gap;
        unitStates[idx1][14] = (short) idx2;
        unitStates[idx2][14] = (short) idx1;
        idx3 = EntityManager.spawn(18, 0, 0, false);
        unitStates[idx1][34] = (short) idx3;
        unitStates[idx2][34] = (short) idx3;
        unitStates[idx3][14] = (short) idx1;
        placeBetween(idx3, 22, 23, 14);
        AnimationControl.addLine(unitStates[idx1][22]
                + positions[0][idx1] / 100, unitStates[idx1][23]
                + positions[1][idx1] / 100, unitStates[idx2][22]
                + positions[0][idx2] / 100, unitStates[idx2][23]
                + positions[1][idx2] / 100);
        return idx3;
    }

    /**
     * Pairs idx1 and idx2 through the type-19 node idx3. Each end stores its own anchor distance
     * to idx3 in [15], both name idx3 in [19], and idx3's [14] names idx2. Two lines are drawn:
     * idx1 to idx3, and idx3 to idx2.
     */
    public static int pairThroughMiddle(int idx1, int idx2, int idx3) {
        int idx4;
        if (!canPairWith(idx1, idx2)) {
            return -1;
        }
        if (units[idx3][6] != 19) {
            return -1;
        }
        int gap = computeGap(idx1, idx3);
        unitStates[idx1][15] = (short) gap;
        gap = computeGap(idx2, idx3);
        unitStates[idx2][15] = (short) gap;
        unitStates[idx1][14] = (short) idx2;
        unitStates[idx2][14] = (short) idx1;
        unitStates[idx1][19] = unitStates[idx2][19] = (short) idx3;
        unitStates[idx3][14] = (short) idx2;
        idx4 = EntityManager.spawn(18, 0, 0, false);
        unitStates[idx1][34] = (short) idx4;
        unitStates[idx2][34] = (short) idx4;
        unitStates[idx4][14] = (short) idx1;
        // Because both ends share idx3 in [19], placeBetween's isChainFixed test holds and the
        // marker goes midway between idx1 and idx3, not between idx1 and idx2.
        placeBetween(idx4, 22, 23, 14);
        AnimationControl.addLine(unitStates[idx1][22]
                + positions[0][idx1] / 100, unitStates[idx1][23]
                + positions[1][idx1] / 100, unitStates[idx3][22]
                + positions[0][idx3] / 100, unitStates[idx3][23]
                + positions[1][idx3] / 100);
        AnimationControl.addLine(unitStates[idx3][22]
                + positions[0][idx3] / 100, unitStates[idx3][23]
                + positions[1][idx3] / 100, unitStates[idx2][22]
                + positions[0][idx2] / 100, unitStates[idx2][23]
                + positions[1][idx2] / 100);
        return idx4;
    }

    /**
     * Refuses only a mutual pair that already exists and a unit paired with itself; anchors and
     * free [14] fields are not checked here.
     */
    public static boolean canPairWith(int idx1, int idx2) {
        if (isPairedWith(idx1, idx2)) {
            return false;
        }
        if (idx1 == idx2) {
            return false;
        }
        return true;
    }

    /**
     * Mirrors canTakeLink for pairs: anchor offsets [22] and [23] must be non-zero and [14] must
     * be free.
     */
    public static boolean canTakePair(int idx) {
        if (unitStates[idx][23] == 0) {
            return false;
        }
        if (unitStates[idx][22] == 0) {
            return false;
        }
        if (unitStates[idx][14] != -1) {
            return false;
        }
        return true;
    }

    // Tests whether the line from idx2's anchor to idx1's anchor crosses idx2's edge on the side given by [26].
    private static boolean checkPath(int idx1, int idx2) {
        // A balance unit (type 3 or 37) given as idx1 is marked mode 5 and must also pass the
        // check in the reverse direction, against its own edge.
        if (units[idx1][6] == 3 || units[idx1][6] == 37) {
            units[idx1][8] = 5;
            if (!checkPath(idx2, idx1)) {
                return false;
            }
        }
        // Only a mode-5 idx2 has an edge to test; any other idx2 passes.
        if (units[idx2][8] != 5) {
            return true;
        }
        int ix;
        int ival;
        int minX = 0;
        int maxX = 0;
        int minY = 0;
        int maxY = 0;
        int bx = 0, by = 0;
        // With a middle node, the line is measured to that node's anchor instead of idx1's.
        if (unitStates[idx2][19] != -1) {
            if (units[idx1][6] == 3
                    || units[idx1][6] == 37) {
                units[idx1][8] = 5;
                boolean ok = checkPath(unitStates[idx1][19], idx1);
                unitStates[idx1][8] = 0;
                if (!ok) {
                    return false;
                }
            }
            idx1 = unitStates[idx2][19];
        }
        int x1 = positions[0][idx2] / 100
                + unitStates[idx2][22];
        int y1 = positions[1][idx2] / 100
                + unitStates[idx2][23];
        bx = positions[0][idx1] / 100
                + unitStates[idx1][22];
        by = positions[1][idx1] / 100
                + unitStates[idx1][23];
        // [26] picks one edge at distance units[18] from idx2's anchor. Values 1 and 2 give
        // one-unit-tall horizontal edges at y1 - units[18] and y1 + units[18], spanning x1 ±
        // units[18]. Values 3 and 4 give vertical edges at x1 - units[18] and x1 + units[18],
        // spanning y1 ± units[18]. For 3 and 4, the other end must lie on or past the edge, or the
        // test fails at once.
        switch (unitStates[idx2][26]) {
            case 1:
                minX = x1 - units[idx2][18];
                maxX = x1 + units[idx2][18];
                minY = y1 - units[idx2][18];
                maxY = minY + 1;
                break;
            case 2:
                minX = x1 - units[idx2][18];
                maxX = x1 + units[idx2][18];
                minY = y1 + units[idx2][18];
                maxY = minY + 1;
                break;
            case 3:
                maxX = minX = x1 - units[idx2][18];
                minY = y1 - units[idx2][18];
                maxY = y1 + units[idx2][18];
                if (minX - bx < 0) {
                    return false;
                }
                break;
            case 4:
                maxX = minX = x1 + units[idx2][18];
                minY = y1 - units[idx2][18];
                maxY = y1 + units[idx2][18];
                if (minX - bx > 0) {
                    return false;
                }
                break;
        }
        // ix and ival are integer intersection terms built from the line's end points and the
        // edge's corners. Vertical edges (3, 4) test ix against the edge's y span, and horizontal
        // ones (1, 2) test ival against its x span, each with strict inequalities.
        ix = ((y1 * bx - x1 * by)
                * (maxY - minY)
                - (minY * maxX - maxX * maxY) * (by - y1))
                / ((by - y1) * (minX - maxX)
                - (maxY - minY) * (x1 - bx));
        ival = Math.abs(((bx - x1) * (by * maxX - minX * maxY)
                - (maxX - minX) * (y1 * bx - x1 * by))
                / ((by - y1) * (minX - maxX)
                - (maxY - minY) * (x1 - bx)));
        // Besides the span test, the other end must be on the edge's side: right of x1 for 4, left
        // for 3, at a y larger than y1 for 2, and smaller for 1.
        if ((unitStates[idx2][26] == 4 && x1 < bx
                || unitStates[idx2][26] == 3 && x1 > bx)
                && ix < maxY
                && ix > minY) {
            return true;
        }
        if ((unitStates[idx2][26] == 1 && y1 > by
                || unitStates[idx2][26] == 2 && y1 < by)
                && ival < maxX
                && ival > minX) {
            return true;
        }
        return false;
    }

    /**
     * Clears both [14] fields and both [19] fields, and also the middle node's [14] when index1
     * has one, so a pair made through a middle node is fully undone. The marker is removed unless
     * pairingIndex is -1, and [7] is zeroed on both ends.
     */
    public static void unpair(int index1, int index2, int pairingIndex) {
        unitStates[index1][14] = -1;
        unitStates[index2][14] = -1;
        if (unitStates[index1][19] != -1) {
            unitStates[unitStates[index1][19]][14] = -1;
        }
        unitStates[index1][19] = -1;
        unitStates[index2][19] = -1;
        if (pairingIndex != -1) {
            EntityManager.remove(pairingIndex);
        }
        unitStates[index1][7] = 0;
        unitStates[index2][7] = 0;
    }

    /**
     * Link type 13 draws a band of two lines between the nodes [20] and [21], with each end
     * shifted sideways by its own stroke width units[10]. Type 14 draws one line between the
     * anchors [22] and [23]. Other types draw nothing.
     */
    public static void drawLink(int index1, int index2, int linkType) {
        int w2 = 100;
        if (linkType == 13) {
            int midX1 = unitStates[index1][20]
                    + positions[0][index1] / w2;
            int midX2 = unitStates[index2][20]
                    + positions[0][index2] / w2;
            int midY1 = positions[1][index1] / w2
                    + unitStates[index1][21];
            int midY2 = positions[1][index2] / w2
                    + unitStates[index2][21];
            short strokeWidth1 = units[index1][10];
            short strokeWidth2 = units[index2][10];
            int length;
            if ((length = DataArchive.isqrt((midX1 - midX2)
                    * (midX1 - midX2)
                    + (midY1 - midY2) * (midY1 - midY2))) != 0) {
                // The shift is the perpendicular (dy, -dx) scaled by width over length: ends at
                // (0, 0) and (10, 0) with width 2 give lines at y -2 and y 2. A zero length skips
                // drawing and so never divides by zero.
                AnimationControl.addLine(midX1 + strokeWidth1 * (midY2 - midY1) / length,
                        midY1 + strokeWidth1 * (midX1 - midX2) / length,
                        midX2 + strokeWidth2 * (midY2 - midY1) / length,
                        midY2 + strokeWidth2 * (midX1 - midX2) / length);
                AnimationControl.addLine(midX1 - strokeWidth1 * (midY2 - midY1) / length,
                        midY1 - strokeWidth1 * (midX1 - midX2) / length,
                        midX2 - strokeWidth2 * (midY2 - midY1) / length,
                        midY2 - strokeWidth2 * (midX1 - midX2) / length);
            }
        }
        if (linkType == 14) {
            int midX1 = unitStates[index1][22]
                    + positions[0][index1] / w2;
            int midX2 = unitStates[index2][22]
                    + positions[0][index2] / w2;
            AnimationControl.addLine(midX1, positions[1][index1] / w2
                    + unitStates[index1][23], midX2, positions[1][index2] / w2
                    + unitStates[index2][23]);
        }
    }

    /**
     * Distance between the two anchors [22] and [23] in whole units, taken with DataArchive.isqrt
     * of the squared distance; pairing stores it in [15].
     */
    public static int computeGap(int index1, int index2) {
        int w2 = 100;
        int midX1 = unitStates[index1][22]
                + positions[0][index1] / w2;
        int midX2 = unitStates[index2][22]
                + positions[0][index2] / w2;
        int midY1 = positions[1][index1] / w2
                + unitStates[index1][23];
        int midY2 = positions[1][index2] / w2
                + unitStates[index2][23];
        int length = DataArchive.isqrt((midX1 - midX2)
                * (midX1 - midX2)
                + (midY1 - midY2) * (midY1 - midY2));
        return length;
    }

    /**
     * World x of the link node in hundredths: offset [20] scaled by 100, plus the unit's x.
     */
    public static int getNodeWorldX(int index) {
        return unitStates[index][20] * 100 + positions[0][index];
    }

    public static int getAnchorWorldX(int index) {
        // World x of the rope anchor, in hundredths.
        return unitStates[index][22] * 100 + positions[0][index];
    }

    /**
     * True only when both units name the same middle node in [19] and that node is type 19. A -1
     * in index1's [19] fails first, so a missing node is never used as an index.
     */
    public static boolean isChainFixed(int index1, int index2) {
        if (unitStates[index1][19] == -1) {
            return false;
        }
        if (unitStates[index1][19]
                != unitStates[index2][19]) {
            return false;
        }
        if (units[unitStates[index1][19]][6] != 19) {
            return false;
        }
        return true;
    }

    /**
     * Multiplies index2's vx and vy by 3/2, with integer division toward zero: vx 200 becomes 300
     * and vx -101 becomes -151. A vx of 0 is replaced by -150 when index1 faces 0 and by 150
     * otherwise. A vy of 0 stays 0.
     */
    public static void boostSpeed(int index1, int index2) {
        int var = 3;

        if (unitStates[index2][4] != 0) {
            unitStates[index2][4] = (short) (unitStates[index2][4] * var / 2);
        } else if (unitStates[index1][12] == 0) {
            unitStates[index2][4] = -150;
        } else {
            unitStates[index2][4] = 150;
        }
        unitStates[index2][5] = (short) (unitStates[index2][5] * var / 2);
    }

    /**
     * Keeps one tether, stored in [39] of both ends, between this unit and a mode-3 side-1 unit.
     * The radius-17 probe is centred on the unit's middle: x plus half units[0], and y plus half
     * units[1]. A partner that no longer touches it is released on both sides, and the first
     * touching unit that is free becomes the new partner. Frame 1 shows while the partner touches;
     * otherwise frame 0 stays.
     */
    public static void updateTether(int idx, int var) {
        short spr = unitStates[idx][9];
        int partner;
        AnimationControl.setFrame(spr, 0);
        placeProbe(positions[0][idx] + units[idx][0] / 2 * 100 - 17 * 100,
                positions[1][idx] + units[idx][1] / 2 * 100 - 100 * 17,
                0, 0, 0, 17);
        partner = unitStates[idx][39];
        if (partner != -1
                && !collides(54, unitStates[idx][39], 0, 1)) {
            unitStates[idx][39] = -1;
            unitStates[partner][39] = -1;
        }
        for (int i = 0; i < sideCounts[1]; i++) {
            short t = sideUnits[1][i];
            if (units[t][8] == 3
                    && collides(54, t, 0, 1)) {

                // Both ends must be free, so a unit tethered elsewhere is not taken and idx keeps
                // at most one partner.
                if (unitStates[idx][39] == -1
                        && unitStates[t][39] == -1) {
                    unitStates[idx][39] = (short) t;
                    unitStates[t][39] = (short) idx;
                }
                if (unitStates[t][39] == idx) {
                    AnimationControl.setFrame(spr, 1);
                }
            }
        }
    }

    /**
     * True only when neither index is -1, both rows exist, and each unit's [13] names the other; a
     * unit whose [13] names itself is excluded at the end.
     */
    private static boolean isMutuallyLinked(int idx1, int idx2) {
        if (idx1 == -1 || idx2 == -1) {
            return false;
        }
        if (unitStates[idx1] == null || unitStates[idx2] == null) {
            return false;
        }
        if (unitStates[idx1][13] == -1 || unitStates[idx2][13] == -1) {
            return false;
        }
        if (unitStates[idx1][13] != idx2
                || unitStates[idx2][13] != idx1) {
            return false;
        }
        if (idx1 == unitStates[idx1][13]) {
            return false;
        }
        return true;
    }

    /**
     * Compares centres in whole units, taken as x plus half of units[0]. Facing 0 needs idx2's
     * centre at a greater x, and any other facing a smaller x; equal centres return false. With
     * centres 40 and 55, facing 0 gives true.
     */
    private static boolean isFacing(int idx1, int idx2) {
        if (unitStates[idx1][12] == 0) {
            if (positions[0][idx1] / 100
                    + units[idx1][0] / 2 < positions[0][idx2] / 100
                    + units[idx2][0] / 2) {
                return true;
            }
        } else if (positions[0][idx1] / 100
                + units[idx1][0] / 2
                > positions[0][idx2] / 100
                + units[idx2][0] / 2) {
            return true;
        }
        return false;
    }

    /**
     * A negative index or a null row is not chained. Otherwise the unit's [14] partner must name
     * it back, as isPairedWith checks.
     */
    public static boolean isChained(int idx) {
        if (idx < 0) {
            return false;
        }
        if (unitStates[idx] == null) {
            return false;
        }
        if (unitStates[idx][14] == -1) {
            return false;
        }
        return isPairedWith(idx, unitStates[idx][14]);
    }
}
