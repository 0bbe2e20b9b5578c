/**
 * Runs a fixed-capacity 2D physics and trigger simulation over at most 54 units, kept in parallel
 * static arrays indexed by slot, with slot 54 reserved as a probe shape for area tests. initArrays
 * must run first; addUnit and removeUnit then keep the per-side and queued slot lists in step with
 * the tables. Each tick updates the speeds of awake side-0 units and moves them in sub-steps.
 * During those sub-steps it constrains units paired through Linkage and resolves overlaps through
 * findNeighbor, checkCollision and resolveContact, while engage records touched trigger units.
 * After movement, every queued unit runs a per-type update, many of them handled by Linkage and
 * AnimationControl.
 */
public class BattleWorld {

    /**
     * Definition row per slot, the same array object the caller passed to addUnit. Entries read
     * here include 3 as side (0 or 1), 4 as gravity added to vertical speed, 5 as the queued flag,
     * 6 as the type that selects the per-type update, 11 as shape kind (1, 2 or 4, combined by OR
     * in checkCollision), 9 as radius, 14 as vertical offset, 15 and 16 as box width and height,
     * and 2 as a bounce percentage.
     */
    static short[][] units;
    /**
     * Mutable state row per slot. Entries 4 and 5 are horizontal and vertical speed, clamped to
     * ±1000 each tick. Entry 7 is the rest flag, and only units with 0 are moved. Entry 14 is the
     * partner used by Linkage pairing and chaining, 17 the held or holding unit, and 33 the side-0
     * unit that last touched this one (-1 when none). Entry 11 is a per-type switch, and 37 is the
     * stall counter, with 36 and 40 as its anchor. Entry 6 stores the slot number.
     */
    static short[][] unitStates;
    /**
     * Six rows of per-slot coordinates in hundredths of the units used for sizes and sprite
     * positions. Rows 0 and 1 are the current x and y, rows 2 and 3 the values before the latest
     * updatePosition, and rows 4 and 5 the values before that. Contact handling undoes a move by
     * copying an older pair back into rows 0 and 1.
     */
    static int[][] positions;
    /**
     * Entries 0 and 1 count live units per side and entry 2 counts all of them; addUnit refuses
     * new units once entry 2 reaches 54.
     */
    static short[] sideCounts;
    /**
     * Slots whose definition entry 5 is 1, in ascending slot order. Only the first queueCount
     * entries are valid, and tick runs the per-type update for each of them.
     */
    private static short[] queuedUnits;
    /**
     * Rows 0 and 1 list the live slots of each side in ascending order. They are rebuilt whole
     * after every add or remove, so a position in these rows does not stay tied to the same unit
     * across those calls.
     */
    static short[][] sideUnits;
    /**
     * Side-0 slots with rest flag 0, collected at the start of each tick in sideUnits order, which
     * makes the movement loops visit units by ascending slot.
     */
    private static short[] awakeUnits;
    private static int awakeCount;
    private static int queueCount;
    /**
     * Set by contact mode 4 to the first slow unit found on a slope, and cleared to -1 by contact
     * mode 0.
     */
    private static int focusUnit = -1;
    /**
     * Largest speed component among awake units in the current tick. It sets the number of
     * movement sub-steps (one per 100) and divides each sub-step's move, so the total move per
     * tick stays near three quarters of a unit's speed.
     */
    private static int speedScale = 1000;
    /**
     * Running maximum built during the speed pass of tick, then copied into speedScale and reset
     * to 0.
     */
    private static int maxSpeed;
    /**
     * Number of near-stationary contacts a unit may have before resolveContact puts it to rest;
     * tick also clears the stall counters once contactTicks reaches one more than this.
     */
    private static int stallLimit = 50;
    /**
     * Counts ticks in which at least one contact was resolved since the last stall-counter reset;
     * with the default limit it goes back to 0 when it reaches 51.
     */
    public static int contactTicks = 0;
    /**
     * Set by every resolveContact call and cleared by tick after it has counted the tick.
     */
    private static boolean hadContact = false;

    /**
     * Allocates every table for 55 slots and must run before addUnit or tick. Only slot 54 gets
     * rows here. Stall tracking writes state index 40, so any state row that reaches
     * resolveContact needs at least 41 entries, as the probe's has.
     */
    public static void initArrays() {
        sideCounts = new short[55];
        sideUnits = new short[4][55];
        units = new short[55][];
        unitStates = new short[55][];
        positions = new int[6][55];
        awakeUnits = new short[55];
        queuedUnits = new short[55];
        // slot 54 holds the probe shape used for area checks
        unitStates[54] = new short[40 + 1];
        units[54] = new short[21 + 1];
    }

    /**
     * Places a unit in the lowest empty slot and returns that slot, or -1 when 54 units already
     * exist, which keeps slot 54 for the probe. All three coordinate pairs start at (x, y), so a
     * contact that undoes the first move brings the unit back to its spawn point. The side list,
     * and the queue list for queued units, are then rebuilt by scanning slots from 0.
     */
    public static int addUnit(short[] unit, short[] state, int x, int y) {
        short side = unit[3];

        if (sideCounts[2] >= 54) {
            return -1;
        } else if (unit == null || state == null) {
            throw new NullPointerException();
        } else {
            ++sideCounts[side];
            ++sideCounts[2];
            int free = 0;

            // The count check above leaves at least one null slot below 54, so this search always
            // stops before the preallocated probe slot.
            while (units[free] != null) {
                ++free;
            }

            units[free] = unit;
            unitStates[free] = state;

            positions[4][free] = positions[2][free] = positions[0][free] = x;
            positions[5][free] = positions[3][free] = positions[1][free] = y;
            short id = (short) free;
            unitStates[free][6] = id;
            short scan = 0;

            int slot;
            // Scans slots upward and stops once sideCounts[side] matching units have been written,
            // so the list ends up in ascending slot order.
            for (slot = 0; slot < sideCounts[side]; ++scan) {
                if (units[scan] != null && units[scan][3] == side) {
                    sideUnits[side][slot++] = scan;
                }
            }

            // Only a queued unit raises queueCount; the queue list is then rebuilt the same way,
            // matching definition entry 5 equal to 1.
            if (unit[5] != 0) {
                ++queueCount;
                scan = 0;

                for (slot = 0; slot < queueCount; ++scan) {
                    if (units[scan] != null && units[scan][5] == 1) {
                        queuedUnits[slot++] = scan;
                    }
                }
            }

            return id;
        }
    }

    /**
     * Frees a slot and rebuilds that side's list, and the queue list when the unit was queued. The
     * slot must hold a live unit, because its definition row is read first. Other units keep their
     * slot numbers, though their places in sideUnits and queuedUnits may shift.
     */
    public static void removeUnit(int id) {
        short side = units[id][3];
        short wasQueued = units[id][5];
        if (units == null) {
            return;
        }
        --sideCounts[side];
        --sideCounts[2];
        units[id] = null;
        unitStates[id] = null;
        short scan = 0;

        int slot;
        for (slot = 0; slot < sideCounts[side]; ++scan) {
            if (units[scan] != null && units[scan][3] == side) {
                sideUnits[side][slot++] = scan;
            }
        }

        if (wasQueued != 0) {
            --queueCount;
            scan = 0;

            for (slot = 0; slot < queueCount; ++scan) {
                if (units[scan] != null && units[scan][5] == 1) {
                    queuedUnits[slot++] = scan;
                }
            }
        }

    }

    /**
     * Advances the world one step in four phases. It updates the speeds of awake side-0 units,
     * moves them in sub-steps while constraining paired units and resolving contacts, runs the
     * per-type update of each queued unit, and then does the stall bookkeeping. Only side-0 units
     * with rest flag 0 are moved by the sub-step loop.
     */
    public static void tick() {
        awakeCount = 0;

        for (short idx = 0; idx < sideCounts[0]; ++idx) {
            short unit = sideUnits[0][idx];
            if (unitStates[unit][7] == 0) {
                awakeUnits[awakeCount++] = unit;
            }
        }

        for (int idx = 0; idx < awakeCount; ++idx) {
            short u = awakeUnits[idx];
            // Horizontal speed decays by 3% per tick. Vertical speed gains the unit's gravity plus
            // the extra weight in state 29, or only a tenth of a negative gravity. Example: vx 500
            // becomes 485, and with gravity 40 and no extra weight, vy 100 becomes 140. Truncation
            // wears small speeds down to zero, e.g. vx 1 becomes 0.
            unitStates[u][4] = (short) (unitStates[u][4] * 97 / 100);
            if (units[u][4] < 0) {
                unitStates[u][5] = (short) (unitStates[u][5] + units[u][4] / 10);
            } else {
                unitStates[u][5] = (short) (unitStates[u][5] + units[u][4] + unitStates[u][29]);
            }

            // Both components are clamped to ±1000, which caps the number of sub-steps at 10.
            if (Math.abs(unitStates[u][4]) > 1000) {
                unitStates[u][4] = (short) (unitStates[u][4] < 0 ? -1000 : 1000);
            }

            if (Math.abs(unitStates[u][5]) > 1000) {
                unitStates[u][5] = (short) (unitStates[u][5] < 0 ? -1000 : 1000);
            }
            int uxSpeed = Math.abs(unitStates[u][4]);
            int uySpeed = Math.abs(unitStates[u][5]);
            // The speed used for scaling is the larger component, not the vector length.
            int uSpeed = uxSpeed >= uySpeed ? uxSpeed : uySpeed;
            if (maxSpeed < uSpeed) {
                maxSpeed = uSpeed;
            }
        }

        // Example: a fastest component of 850 gives 8 sub-steps, each moving a unit with speed 850
        // by 3*850*100/850/4 = 75, so 600 in all. When every awake unit is below 100, no sub-step
        // runs and nothing moves this tick. Because the loop then does not run, updatePosition
        // never divides by a zero scale.
        speedScale = maxSpeed;
        maxSpeed = 0;

        // movement is split into sub-steps so fast units do not skip over others
        for (int step = 0; step < speedScale / 100; ++step) {
            for (int idx = 0; idx < awakeCount; ++idx) {
                short u = awakeUnits[idx];
                short focus = unitStates[u][14];
                updatePosition(u);
                // Pair handling runs only for side-0 units that Linkage.isPairedWith accepts with
                // their state 14 partner. Entry 19, when not -1, redirects the constraint to
                // another unit.
                if (Linkage.isPairedWith(u, focus) && units[u][3] == 0) {
                    if (unitStates[u][19] != -1) {
                        focus = unitStates[u][19];
                    }

                    // A side-1 partner acts as a fixed anchor. The constraint applies only when
                    // Linkage.computeGap exceeds the limit in state 15.
                    if (units[focus][3] == 1) {
                        if (Linkage.computeGap(u, focus) > unitStates[u][15]) {
                            // With positive gravity, the vertical move is undone when the unit's
                            // top is at or below the anchor's bottom, or when it is rising.
                            // Reaching that position within 10 of the anchor horizontally (using
                            // the state 22 offsets) sets state 28, which the type 6 and type 9
                            // updates consume.
                            if (units[u][4] > 0) {
                                if (positions[1][u] / 100 + units[u][14] >= positions[1][focus] / 100 + units[focus][14] + units[focus][16]) {
                                    if (Math.abs(positions[0][u] / 100 + unitStates[u][22] - (positions[0][focus] / 100 + unitStates[focus][22])) < 10) {
                                        unitStates[u][28] = 1;
                                    }

                                    positions[1][u] = positions[3][u];
                                } else if (unitStates[u][5] < 0) {
                                    positions[1][u] = positions[3][u];
                                }
                            } else if (positions[1][u] / 100 + units[u][14] <= positions[1][focus] / 100 + units[focus][14] + units[focus][16]) {
                                unitStates[u][28] = 1;
                                positions[1][u] = positions[3][u];
                            } else if (unitStates[u][5] > 0) {
                                positions[1][u] = positions[3][u];
                            }

                            // After any vertical stop, both units are pulled toward each other
                            // horizontally through applyRepulsion.
                            applyRepulsion(u, focus);
                        }
                    } else {
                        // Both partners are movable here. The one whose gravity plus state 29 is
                        // larger in magnitude becomes heavier, and a tie keeps u as the heavier
                        // one.
                        short lighter = focus;
                        short heavier = u;
                        if (Linkage.computeGap(u, lighter) > unitStates[heavier][15]) {
                            if (Math.abs(units[heavier][4] + unitStates[heavier][29]) < Math.abs(units[lighter][4] + unitStates[lighter][29])) {
                                short swap = heavier;
                                heavier = lighter;
                                lighter = swap;
                            }

                            // A type 6 heavier unit must not have the smaller y (using state 23
                            // offsets). If it does, both moves are undone in x and y, and the
                            // heavier gets positive and the lighter negative vertical speed. Both
                            // are advanced again, and continue skips the rest of this unit's
                            // sub-step, including repulsion and contact checks.
                            if (units[heavier][6] == 6) {
                                if (positions[1][heavier] + unitStates[heavier][23] * 100 < positions[1][lighter] + unitStates[lighter][23] * 100) {
                                    positions[1][heavier] = positions[3][heavier];
                                    positions[1][lighter] = positions[3][lighter];
                                    if (unitStates[heavier][5] < 0) {
                                        unitStates[heavier][5] = (short) (-unitStates[heavier][5]);
                                    }

                                    if (unitStates[lighter][5] > 0) {
                                        unitStates[lighter][5] = (short) (-unitStates[lighter][5]);
                                    }

                                    positions[0][heavier] = positions[2][heavier];
                                    positions[0][lighter] = positions[2][lighter];
                                    // The lighter unit is advanced again here only when its slot
                                    // is lower than the heavier one's; awake units are visited in
                                    // ascending slot order.
                                    if (lighter < heavier) {
                                        updatePosition(lighter);
                                    }

                                    updatePosition(heavier);
                                    continue;
                                }
                            } else if (positions[1][heavier] + unitStates[heavier][23] * 100 > positions[1][lighter] + unitStates[lighter][23] * 100) {
                                positions[1][heavier] = positions[3][heavier];
                                positions[1][lighter] = positions[3][lighter];
                                if (unitStates[heavier][5] > 0) {
                                    unitStates[heavier][5] = (short) (-unitStates[heavier][5]);
                                }

                                if (unitStates[lighter][5] < 0) {
                                    unitStates[lighter][5] = (short) (-unitStates[lighter][5]);
                                }

                                positions[0][heavier] = positions[2][heavier];
                                positions[0][lighter] = positions[2][lighter];
                                if (lighter < heavier) {
                                    updatePosition(lighter);
                                }

                                updatePosition(heavier);
                                continue;
                            }

                            // The pair shares one rest state. A resting lighter unit puts both to
                            // rest only when both horizontal speeds are zero, while an awake
                            // lighter unit wakes both.
                            if (unitStates[lighter][7] == 1 && unitStates[heavier][4] == 0 && unitStates[lighter][4] == 0) {
                                unitStates[heavier][7] = unitStates[lighter][7] = 1;
                            }

                            if (unitStates[lighter][7] == 0) {
                                unitStates[heavier][7] = unitStates[lighter][7] = 0;
                            }

                            // The lighter takes the heavier's vertical speed when the heavier
                            // moves with the sign of its own gravity, or when both move the same
                            // way and the heavier is slower. Example: heavier vy -200 with gravity
                            // 30 and lighter vy -500 have the same sign and the heavier is slower,
                            // so the lighter becomes -200.
                            if (unitStates[heavier][5] > 0 && units[heavier][4] > 0 || unitStates[heavier][5] < 0 && units[heavier][4] < 0) {
                                unitStates[lighter][5] = unitStates[heavier][5];
                            } else if (unitStates[lighter][5] * unitStates[heavier][5] > 0 && (unitStates[heavier][5] > unitStates[lighter][5] && unitStates[lighter][5] < 0 || unitStates[heavier][5] < unitStates[lighter][5] && unitStates[lighter][5] > 0)) {
                                unitStates[lighter][5] = unitStates[heavier][5];
                            }

                            // Vertical moves are undone and redone with the new speeds. The
                            // heavier is advanced again and checked for contacts only when the
                            // lighter's new move touched nothing.
                            positions[1][heavier] = positions[3][heavier];
                            positions[1][lighter] = positions[3][lighter];
                            updatePosition(lighter);
                            if (findNeighbor(lighter, true) == -1) {
                                updatePosition(heavier);
                                findNeighbor(heavier, true);
                            }

                            applyRepulsion(heavier, lighter);
                        }
                    }
                }
            }

            // Contacts are resolved once per sub-step, after every awake unit has moved, rather
            // than once per tick.
            for (int idx = 0; idx < awakeCount; ++idx) {
                findNeighbor(awakeUnits[idx], true);
            }
        }

        // The count is read once before the loop, and any slot freed in the meantime is skipped by
        // the null check.
        int queued = queueCount;

        for (int idx = 0; idx < queued; ++idx) {
            short q = queuedUnits[idx];
            if (units[q] != null) {
                // Dispatches on the definition's type; types without a case do nothing.
                switch (units[q][6]) {
                    case 3:
                        Linkage.updateType3(q);
                        break;
                    case 4:
                        Linkage.updateType4(q);
                        break;
                    case 5: {
                        short u = q;
                        short anim = Linkage.unitStates[u][9];
                        // A side-0 unit recorded in state 33 by engage has its speed tripled once,
                        // unless it is resting, and this unit plays a two-entry frame sequence.
                        // Clearing state 33 first limits this to one boost per recorded touch.
                        // Example: vx 200 becomes 600, and the next tick's clamp keeps any result
                        // within ±1000.
                        if (Linkage.unitStates[u][33] != -1) {
                            short target = Linkage.unitStates[u][33];
                            Linkage.unitStates[u][33] = -1;
                            if (Linkage.unitStates[target] != null && Linkage.unitStates[target][7] != 1) {
                                Linkage.unitStates[target][4] *= 3;
                                Linkage.unitStates[target][5] *= 3;
                                AnimationControl.setSequence(anim, new byte[]{1, 0});
                                AnimationControl.resetFrame(anim);
                                AnimationControl.startSprite(anim);
                            }
                        }
                        break;
                    }
                    case 6: {
                        short u = q;
                        short anim = Linkage.unitStates[u][9];
                        short carried;
                        // While state 17 names a held unit, that unit is pinned to this carrier on
                        // every tick. Its speed is zeroed, and it is centred by half the width
                        // difference (carrier 40 wide, held box 20 wide gives an offset of 10,
                        // i.e. 1000) and raised by offsetY. A new managed sprite of kind 6, linked
                        // to the carrier, is added on each such tick.
                        if ((carried = Linkage.unitStates[u][17]) >= 0) {
                            int offsetX = (Linkage.units[u][0] - Linkage.units[carried][15]) / 2;
                            int offsetY = -Linkage.units[carried][16] / 4 - (Linkage.units[carried][1] - Linkage.units[carried][16]);
                            Linkage.unitStates[carried][4] = 0;
                            Linkage.unitStates[carried][5] = 0;
                            AnimationControl.setFrame(anim, 1);
                            AnimationControl.setFlipped(anim, 0);
                            AnimationControl.setLayer(Linkage.unitStates[carried][9], 3);
                            Linkage.positions[0][carried] = Linkage.positions[0][u] + offsetX * 100 - Linkage.unitStates[carried][27] * 100;
                            Linkage.positions[1][carried] = Linkage.positions[1][u] + Linkage.units[u][14] * 100 + offsetY * 100;
                            int effect;
                            AnimationControl.setPosition(effect = AnimationControl.addManagedSprite(6), Linkage.positions[0][u] / 100, Linkage.positions[1][u] / 100);
                            AnimationControl.setFrame(effect, 0);
                            AnimationControl.setLinkedObject(effect, u);
                            AnimationControl.setLayer(effect, 4);
                            AnimationControl.setLayer(anim, 2);
                        }

                        short partner = Linkage.unitStates[u][14];
                        // State 28, set by the anchor constraint, fires Linkage.trigger only while
                        // the unit is paired with a side-1 unit. The flag is cleared every tick
                        // either way.
                        if (Linkage.isPairedWith(u, partner) && Linkage.units[partner][3] == 1 && Linkage.unitStates[u][28] == 1) {
                            Linkage.trigger(u);
                        }

                        Linkage.unitStates[u][28] = 0;
                        break;
                    }
                    case 7: {
                        short u = q;
                        short anim = Linkage.unitStates[u][9];
                        // With state 11 at zero the blade shows frame 0 and does nothing else.
                        // Otherwise it shows frame 1 and cuts only when a touch has been recorded
                        // in state 33.
                        if (Linkage.unitStates[u][11] == 0) {
                            AnimationControl.setFrame(anim, 0);
                            AnimationControl.pauseSprite(anim);
                        } else {
                            AnimationControl.setFrame(anim, 1);
                            AnimationControl.pauseSprite(anim);
                            if (Linkage.unitStates[u][33] != -1) {
                                Linkage.unitStates[u][33] = -1;
                                EntityManager.setDirection(u, 0);

                                // cut every rope or chain whose line crosses this blade
                                for (int side = 0; side < 2; ++side) {
                                    for (int k = 0; k < Linkage.sideCounts[side]; ++k) {
                                        short other;
                                        if ((other = Linkage.sideUnits[side][k]) != u) {
                                            if (Linkage.isLinked(other)) {
                                                short ropeEnd = Linkage.unitStates[other][13];
                                                // Rope ends come from Linkage node positions, with
                                                // state 21 as vertical offset. The ends are then
                                                // ordered so that ropeTop is the smaller y, and the
                                                // x values are swapped along with them.
                                                int ropeX1 = Linkage.getNodeWorldX(other) / 100;
                                                int ropeX2 = Linkage.getNodeWorldX(ropeEnd) / 100;
                                                int ropeTop = Linkage.unitStates[other][21] + Linkage.positions[1][other] / 100;
                                                int ropeBottom = Linkage.unitStates[ropeEnd][21] + Linkage.positions[1][ropeEnd] / 100;
                                                int temp = ropeTop;
                                                if (ropeTop > ropeBottom) {
                                                    ropeTop = ropeBottom;
                                                    ropeBottom = temp;
                                                    temp = ropeX1;
                                                    ropeX1 = ropeX2;
                                                    ropeX2 = temp;
                                                }

                                                // The blade is a horizontal segment at half the
                                                // unit's height, covering the right half of its
                                                // width, or the left half when state 12 is nonzero.
                                                int bladeLeft = Linkage.positions[0][u] / 100 + Linkage.units[u][0] / 2;
                                                int bladeRight = Linkage.positions[0][u] / 100 + Linkage.units[u][0];
                                                int bladeY = Linkage.positions[1][u] / 100 + Linkage.units[u][1] / 2;
                                                if (Linkage.unitStates[u][12] != 0) {
                                                    bladeRight = bladeLeft;
                                                    bladeLeft = Linkage.positions[0][u] / 100;
                                                }

                                                int crossX;
                                                // crossX is where the rope's line meets the line y =
                                                // bladeY, taken from the standard two-line
                                                // intersection; a horizontal rope is excluded
                                                // because the divisor would be zero. Example: rope
                                                // (100,50)-(120,150) and blade 90..130 at y 100 give
                                                // numerator -440000 and divisor -4000, so crossX is
                                                // 110. That lies inside both ranges, so the rope is
                                                // cut. All bounds are strict.
                                                if (ropeTop != ropeBottom && (crossX = ((ropeX1 - ropeX2) * (bladeY * bladeRight - bladeLeft * bladeY)
                                                        - (bladeLeft - bladeRight) * (ropeTop * ropeX2 - ropeX1 * ropeBottom))
                                                        / ((ropeBottom - ropeTop) * (bladeLeft - bladeRight))) > bladeLeft && crossX < bladeRight
                                                        && bladeY > ropeTop && bladeY < ropeBottom) {
                                                    Linkage.unlink(other, ropeEnd, Linkage.unitStates[ropeEnd][35]);
                                                }
                                            }

                                            if (Linkage.isChained(other)) {
                                                // The chain runs to the partner in state 14, or to
                                                // the unit in state 19 when Linkage reports the
                                                // chain as fixed; unpair is always given state 14.
                                                short chainEnd = Linkage.unitStates[other][14];
                                                if (Linkage.isChainFixed(other, chainEnd)) {
                                                    chainEnd = Linkage.unitStates[other][19];
                                                }

                                                int chainX1 = Linkage.getAnchorWorldX(other) / 100;
                                                int chainX2 = Linkage.getAnchorWorldX(chainEnd) / 100;
                                                int chainY1 = Linkage.unitStates[other][23] + Linkage.positions[1][other] / 100;
                                                int chainY2 = Linkage.unitStates[chainEnd][23] + Linkage.positions[1][chainEnd] / 100;
                                                int bladeLeft = Linkage.positions[0][u] / 100 + Linkage.units[u][0] / 2;
                                                int bladeRight = Linkage.positions[0][u] / 100 + Linkage.units[u][0];
                                                int bladeY = Linkage.positions[1][u] / 100 + Linkage.units[u][1] / 2;
                                                if (Linkage.unitStates[u][12] != 0) {
                                                    bladeRight = bladeLeft;
                                                    bladeLeft = Linkage.positions[0][u] / 100;
                                                }

                                                if (chainY1 != chainY2) {
                                                    // Interpolates the chain's x at bladeY before the
                                                    // ends are ordered, which gives the same result
                                                    // either way. Example: (40,0)-(60,100) at bladeY 50
                                                    // gives 50*20/100+40 = 50. A horizontal chain is cut
                                                    // only when it lies exactly one above bladeY, with
                                                    // no x test.
                                                    int crossX = (bladeY - chainY1) * (chainX2 - chainX1) / (chainY2 - chainY1) + chainX1;
                                                    int temp = chainY1;
                                                    if (chainY1 > chainY2) {
                                                        chainY1 = chainY2;
                                                        chainY2 = temp;
                                                    }

                                                    if (crossX > bladeLeft && crossX < bladeRight && bladeY > chainY1 && bladeY < chainY2) {
                                                        Linkage.unpair(other, Linkage.unitStates[other][14], Linkage.unitStates[other][34]);
                                                    }
                                                } else if (chainY1 == bladeY - 1) {
                                                    Linkage.unpair(other, Linkage.unitStates[other][14], Linkage.unitStates[other][34]);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 8:
                        Linkage.updateType8(q);
                        break;
                    case 9: {
                        short u = q;
                        short partner = Linkage.unitStates[u][14];
                        // State 10 is raised by engage when this unit touches the edge probe of a
                        // type 7 unit. Once it is nonzero, a kind 9 effect sprite with frame delay
                        // 9 is started at the unit's position and the unit is removed through
                        // EntityManager.
                        if (Linkage.isPairedWith(u, partner) && Linkage.units[partner][3] == 1 && Linkage.unitStates[u][28] == 1) {
                            Linkage.trigger(u);
                        }

                        Linkage.unitStates[u][28] = 0;
                        if (Linkage.unitStates[u][10] != 0) {
                            int effect = AnimationControl.addManagedSprite(9);
                            AnimationControl.setPosition(effect, Linkage.positions[0][u] / 100, Linkage.positions[1][u] / 100);
                            AnimationControl.setStraightSequence(effect);
                            AnimationControl.setFrameDelay(effect, 9);
                            AnimationControl.startSprite(effect);
                            EntityManager.remove(u);
                        }
                        break;
                    }
                    case 10:
                        Linkage.updateType10(q);
                        break;
                    case 11: {
                        short u = q;
                        short anim = Linkage.unitStates[u][9];
                        // State 11 acts as a one-shot signal. When it is on, the signal is passed
                        // to the unit in state 17, the animation starts forward or backward
                        // according to state 18, and the signal is cleared. The next tick
                        // therefore pauses the sprite and clears the linked signal, unless
                        // something sets state 11 again.
                        if (Linkage.unitStates[u][11] == 0) {
                            AnimationControl.pauseSprite(Linkage.unitStates[u][9]);
                            if (Linkage.unitStates[u][17] != -1) {
                                Linkage.unitStates[Linkage.unitStates[u][17]][11] = 0;
                            }
                        } else {
                            if (Linkage.unitStates[u][17] != -1) {
                                Linkage.unitStates[Linkage.unitStates[u][17]][11] = 1;
                            }

                            if (Linkage.unitStates[u][18] != 0) {
                                AnimationControl.setBackwardSequence(anim);
                            } else {
                                AnimationControl.setStraightSequence(anim);
                            }

                            AnimationControl.startSprite(anim);
                            Linkage.unitStates[u][11] = 0;
                        }
                        break;
                    }
                    case 12: {
                        short u = q;
                        short anim = Linkage.unitStates[u][9];
                        // When off, the sprite is reset to frame 0. When on, it plays straight if
                        // states 18 and 12 are both zero or both nonzero, and backward otherwise
                        // (18 = 1 with 12 = 0 plays backward). It also calls Linkage.trigger and
                        // clears the signal, so the next tick resets the sprite unless the signal
                        // is set again.
                        if (Linkage.unitStates[u][11] == 0) {
                            AnimationControl.pauseSprite(anim);
                            AnimationControl.setFrame(anim, 0);
                            AnimationControl.refreshFrame(anim);
                        } else {
                            if (Linkage.unitStates[u][18] != 0) {
                                if (Linkage.unitStates[u][12] != 0) {
                                    AnimationControl.setStraightSequence(anim);
                                } else {
                                    AnimationControl.setBackwardSequence(anim);
                                }
                            } else if (Linkage.unitStates[u][12] == 0) {
                                AnimationControl.setStraightSequence(anim);
                            } else {
                                AnimationControl.setBackwardSequence(anim);
                            }

                            AnimationControl.startSprite(anim);
                            Linkage.trigger(u);
                            Linkage.unitStates[u][11] = 0;
                        }
                        break;
                    }
                    case 13:
                        Linkage.updateType13(q);
                        break;
                    case 14:
                        Linkage.updateType14(q);
                        break;
                    case 15:
                        Linkage.updateType15(q);
                        break;
                    case 16:
                        Linkage.updateType16(q);
                        break;
                    case 20: {
                        short u = q;
                        short anim = Linkage.unitStates[u][9];
                        // A touch flips the on/off state and passes the toucher to
                        // Linkage.boostSpeed, so touches recorded in two successive ticks leave
                        // the state where it began. While on, frame 1 shows and
                        // Linkage.alertUnitsAhead runs every tick.
                        if (Linkage.unitStates[u][33] != -1) {
                            Linkage.unitStates[u][11] = (short) (Linkage.unitStates[u][11] ^ 1);
                            Linkage.boostSpeed(u, Linkage.unitStates[u][33]);
                            Linkage.unitStates[u][33] = -1;
                        }

                        if (Linkage.unitStates[u][11] != 0) {
                            AnimationControl.setFrame(anim, 1);
                            Linkage.alertUnitsAhead(u, true);
                        } else {
                            AnimationControl.setFrame(anim, 0);
                        }

                        AnimationControl.setLayer(anim, 0);
                        break;
                    }
                    case 21:
                        Linkage.updateType21(q);
                        break;
                    case 22:
                        Linkage.updateType22(q);
                        break;
                    case 23: {
                        short u = q;
                        short anim = Linkage.unitStates[u][9];
                        AnimationControl.setFrame(anim, 0);
                        Linkage.updateTether(u, 17);
                        if (Linkage.unitStates[u][11] == 1) {
                            // The probe is placed 1700 (17 times 100) up and left of the unit's
                            // centre, with 17 as its last argument. A side-1 unit is switched on
                            // only if it is the one named in state 39, has entry 8 equal to 3,
                            // overlaps the probe and is currently off.
                            Linkage.placeProbe(Linkage.positions[0][u] + Linkage.units[u][0] / 2 * 100 - 1700,
                                    Linkage.positions[1][u] + Linkage.units[u][1] / 2 * 100 - 1700, 0, 0, 0, 17);

                            for (int k = 0; k < Linkage.sideCounts[1]; ++k) {
                                short other = Linkage.sideUnits[1][k];
                                if (Linkage.units[other][8] == 3 && Linkage.collides(54, other, 0, 1) && Linkage.unitStates[other][11] == 0
                                        && other == Linkage.unitStates[u][39]) {
                                    Linkage.unitStates[other][11] = 1;
                                }
                            }
                        }
                        break;
                    }
                    case 24: {
                        short u = q;
                        short anim = Linkage.unitStates[u][9];
                        // Follows the same signal pattern as type 11. The on branch plays a
                        // ping-pong sequence after stopSprite(anim, 0), and the off branch also
                        // returns to a straight sequence at frame 0.
                        if (Linkage.unitStates[u][11] == 0) {
                            AnimationControl.setStraightSequence(anim);
                            AnimationControl.setFrame(anim, 0);
                            AnimationControl.pauseSprite(anim);
                            if (Linkage.unitStates[u][17] != -1) {
                                Linkage.unitStates[Linkage.unitStates[u][17]][11] = 0;
                            }
                        } else {
                            if (Linkage.unitStates[u][17] != -1) {
                                Linkage.unitStates[Linkage.unitStates[u][17]][11] = 1;
                            }

                            AnimationControl.setPingPongSequence(anim);
                            AnimationControl.stopSprite(anim, 0);
                            AnimationControl.startSprite(anim);
                            Linkage.unitStates[u][11] = 0;
                        }
                        break;
                    }
                    case 25:
                        Linkage.updateType25(q);
                        break;
                    case 26:
                        Linkage.updateType26(q);
                        break;
                    case 27:
                        Linkage.updateType27(q);
                        break;
                    case 28:
                        Linkage.updateType28(q);
                        break;
                    case 29:
                        Linkage.updateType29(q);
                        break;
                    case 30:
                        Linkage.updateType30(q);
                        break;
                    // Types 30 and 31 share Linkage.updateType30.
                    case 31:
                        Linkage.updateType30(q);
                        break;
                    case 37:
                        Linkage.updateType37(q);
                        break;
                    case 38: {
                        short u = q;
                        short anim = Linkage.unitStates[u][9];
                        // A touch clears state 33 and sets direction 1 through EntityManager.
                        // State 11 alone decides between pausing and starting with an empty
                        // sequence.
                        if (Linkage.unitStates[u][33] != -1) {
                            Linkage.unitStates[u][33] = -1;
                            EntityManager.setDirection(u, 1);
                        }

                        if (Linkage.unitStates[u][11] == 0) {
                            AnimationControl.pauseSprite(anim);
                        } else {
                            AnimationControl.setSequence(anim, new byte[]{});
                            AnimationControl.startSprite(anim);
                        }
                        break;
                    }
                    case 39: {
                        short u = q;
                        short anim = Linkage.unitStates[u][9];
                        // As with type 20, a touch flips state 11 and boosts speed. While on,
                        // stopSprite with 0 and startSprite are called every tick; while off, the
                        // sprite pauses at frame 0.
                        if (Linkage.unitStates[u][33] != -1) {
                            short source = Linkage.unitStates[u][33];
                            Linkage.unitStates[u][33] = -1;
                            Linkage.unitStates[u][11] = (short) (Linkage.unitStates[u][11] ^ 1);
                            Linkage.boostSpeed(u, source);
                        }

                        if (Linkage.unitStates[u][11] == 0) {
                            AnimationControl.setStraightSequence(anim);
                            AnimationControl.setFrame(anim, 0);
                            AnimationControl.pauseSprite(anim);
                        } else {
                            AnimationControl.setStraightSequence(anim);
                            AnimationControl.stopSprite(anim, 0);
                            AnimationControl.startSprite(anim);
                        }
                        break;
                    }
                    case 44:
                        Linkage.updateType44(q);
                        break;
                    default:
                        break;
                }
            }
        }

        // contactTicks grows once per tick that had any contact, not once per contact. With
        // stallLimit 50, every 51st such tick zeroes the stall counters of this tick's awake
        // units, so a unit has to build up its stall count within that window.
        if (hadContact) {
            ++contactTicks;
            hadContact = false;
        }

        if (contactTicks == stallLimit + 1) {
            contactTicks = 0;

            for (int idx = 0; idx < awakeCount; ++idx) {
                short unit = awakeUnits[idx];
                if (unitStates[unit] != null) {
                    unitStates[unit][37] = 0;
                }
            }
        }
    }

    /**
     * Tests two units for overlap by shape at their current positions (rows 0 and 1), passing each
     * unit's shape kind from entry 11. Passing slot 54 after Linkage.placeProbe tests an area
     * instead of a unit.
     */
    static boolean collides(int unitA, int unitB, int xAxis, int yAxis) {
        return checkCollision(unitA, unitB, 0, 1, units[unitA][11], units[unitB][11]);
    }

    /**
     * OR-ing the shape kinds selects the case: 1|1 = 1 for two circles, 2|2 = 2 for two boxes, 1|2
     * = 3 for a circle and a box, 1|4 = 5 for a circle and a slope, and 2|4 = 6 for a box and a
     * slope, while 4|4 is remapped to 6. Other combinations return false. The test also returns
     * false early when first is the unit in second's entry 17, when either unit's entry 17 points
     * at a type 6 unit, or when second is first's chained partner.
     */
    private static boolean checkCollision(int unitA, int unitB, int xAxis, int yAxis, int shapeA, int shapeB) {
        int first = unitA;
        int second = unitB;
        int shapePair = shapeA | shapeB;
        // A slope passed first is swapped into the second place; otherwise the argument order is
        // kept.
        if (units[first][11] == 4) {
            int tmp = first;
            first = second;
            second = tmp;
        }

        if (first == unitStates[second][17]) {
            return false;
        }
        if (unitStates[first][17] != -1 && units[unitStates[first][17]][6] == 6) {
            return false;
        }
        if (unitStates[second][17] != -1 && units[unitStates[second][17]][6] == 6) {
            return false;
        }
        if (second == unitStates[first][14] && Linkage.isChained(second)) {
            return false;
        }

        // A type 15 unit is treated as a box pair against kind 2 units and, except with the probe
        // slot, as the box in a circle-box test against non-type-15 circles.
        if (units[first][6] == 15 && units[second][11] == 2 || units[second][6] == 15 && units[first][11] == 2) {
            shapePair = 2;
        }

        if (second != 54 && first != 54 && (units[first][6] == 15 && units[second][11] == 1 && units[second][6] != 15
                || units[second][6] == 15 && units[first][11] == 1 && units[first][6] != 15)) {
            shapePair = 3;
        }

        if (shapePair == 4) {
            shapePair = 6;
        }

        switch (shapePair) {
            case 1: {
                short r1 = units[first][9];
                short r2 = units[second][9];
                // Centres are the top-left corner plus the radius, with state 27 as x offset and
                // entry 14 as y offset. Example: radii 5 and 5 with centres 6 and 8 apart give
                // 36+64 = 100, which is not below 100, so circles that just touch do not collide.
                int dx = positions[xAxis][first] / 100 + unitStates[first][27] + r1 - (positions[xAxis][second] / 100 + unitStates[second][27] + r2);
                int dy = positions[yAxis][first] / 100 + units[first][14] + r1 - (positions[yAxis][second] / 100 + units[second][14] + r2);
                int totalR = r1 + r2;
                return dx * dx + dy * dy < totalR * totalR;
            }
            case 2: {
                int x1 = positions[xAxis][first] / 100 + unitStates[first][27];
                int y1 = positions[yAxis][first] / 100 + units[first][14];
                int x2 = positions[xAxis][second] / 100 + unitStates[second][27];
                int y2 = positions[yAxis][second] / 100 + units[second][14];
                short w1 = units[first][15];
                short h1 = units[first][16];
                short w2 = units[second][15];
                short h2 = units[second][16];
                // All comparisons are strict, so boxes that share only an edge, such as x1 0 with
                // width 10 against x2 10, do not overlap.
                return x1 + w1 > x2 && x1 < x2 + w2 && y1 + h1 > y2 && y1 < y2 + h2;
            }
            case 3: {
                // Order is recomputed from the original arguments so that the circle comes first;
                // a type 15 unit is always the box here.
                if (units[first][11] == 2 || units[first][6] == 15) {
                    first = unitB;
                    second = unitA;
                }

                short r1 = units[first][9];
                int centerX = positions[xAxis][first] / 100 + unitStates[first][27] + r1;
                int centerY = positions[yAxis][first] / 100 + units[first][14] + r1;
                int x2 = positions[xAxis][second] / 100 + unitStates[second][27];
                int y2 = positions[yAxis][second] / 100 + units[second][14];
                short w2 = units[second][15];
                short h2 = units[second][16];
                // Clamps the circle's centre into the box to find the nearest point. Example:
                // centre (5,5) with radius 4 against a box starting at x 8 gives nearest point
                // (8,5), and distance squared 9 is below 16, so they collide.
                int circlePointX = centerX;
                int circlePointY = centerY;
                if (centerX < x2) {
                    circlePointX = x2;
                }

                if (centerX > x2 + w2) {
                    circlePointX = x2 + w2;
                }

                if (centerY < y2) {
                    circlePointY = y2;
                }

                if (centerY > y2 + h2) {
                    circlePointY = y2 + h2;
                }

                int offsetX = centerX - circlePointX;
                int offsetY = centerY - circlePointY;
                return offsetX * offsetX + offsetY * offsetY < r1 * r1;
            }
            case 5: {
                // The probe slot against a slope is rechecked as a circle-box test (kinds 1 and
                // 2), so probe tests use the slope's bounding box rather than its surface.
                if (first == 54) {
                    return checkCollision(first, second, 0, 1, 1, 2);
                }

                if (units[second][11] != 4) {
                    int tmp = first;
                    first = second;
                    second = tmp;
                }

                short radius = units[first][9];
                int x1 = positions[xAxis][first] / 100 + unitStates[first][27];
                int y1 = positions[yAxis][first] / 100 + units[first][14];
                short h1 = units[first][16];
                short facing = unitStates[second][12];
                int x2 = positions[xAxis][second] / 100 + unitStates[second][27];
                int y2 = positions[yAxis][second] / 100 + units[second][14];
                short w2 = units[second][15];
                short h2 = units[second][16];
                // After a bounding test that uses the circle's diameter, the slope's top moves by
                // half the horizontal distance from its left edge (facing 0) or its right edge
                // (facing 1). Example: facing 0, slope at x2 0 and y2 100, circle at x1 20 gives
                // y2 = 100 + 24/2 = 112.
                if (x1 + radius * 2 > x2 && x1 < x2 + w2 && y1 + radius * 2 > y2 && y1 < y2 + h2) {
                    // sloped shape: the surface height follows the horizontal offset
                    if (facing == 0) {
                        y2 += (x1 - x2 + 4) / 2;
                    }

                    if (facing == 1) {
                        y2 += (x2 + w2 - (x1 + radius * 2) + 4) / 2;
                    }

                    // The slope's entry 7 shifts the circle's top in the second bound of the
                    // vertical test.
                    return y1 + h1 > y2 && y1 + units[second][7] < y2 + h2;
                }
                return false;
            }
            case 6: {
                if (units[second][11] != 4) {
                    int tmp = first;
                    first = second;
                    second = tmp;
                }

                int x1 = positions[xAxis][first] / 100 + unitStates[first][27];
                int y1 = positions[yAxis][first] / 100 + units[first][14];
                short w1 = units[first][15];
                short h1 = units[first][16];
                short facing = unitStates[second][12];
                int x2 = positions[xAxis][second] / 100 + unitStates[second][27];
                int y2 = positions[yAxis][second] / 100 + units[second][14];
                short w2 = units[second][15];
                short h2 = units[second][16];
                if (x1 + w1 > x2 && x1 < x2 + w2 && y1 + h1 > y2 && y1 < y2 + h2) {
                    // For facing 1 the box's right edge is measured instead of its left. The
                    // vertical test then uses only a band from 40% to 90% of the box height; with
                    // height 20, halfHeight is 10 and lowerY is y1+8, so the band spans y1+8 to
                    // y1+18.
                    if (facing == 1) {
                        x1 += w1;
                    }

                    if (facing == 0) {
                        y2 += (x1 - x2) / 2;
                    }

                    if (facing == 1) {
                        y2 += (x2 + w2 - x1) / 2;
                    }

                    int halfHeight = h1 * 50 / 100;
                    int lowerY = y1 + halfHeight * 80 / 100;
                    return lowerY + halfHeight > y2 && lowerY < y2 + h2;
                }
                return false;
            }
            default:
                return false;
        }
    }

    /**
     * Moves the two units toward each other horizontally, comparing x plus state 22. The unit
     * further right loses, and the other gains, a sixth of its own gravity plus state 29 taken as
     * a magnitude; e.g. weight 60 changes vx by 10. At equal x, first keeps 99% and second 70% of
     * its horizontal speed.
     */
    private static void applyRepulsion(int first, int second) {
        if (positions[0][first] / 100 + unitStates[first][22] > positions[0][second] / 100 + unitStates[second][22]) {
            unitStates[first][4] = (short) (unitStates[first][4] - Math.abs((units[first][4] + unitStates[first][29]) / 6));
            unitStates[second][4] = (short) (unitStates[second][4] + Math.abs((units[second][4] + unitStates[second][29]) / 6));
        }

        if (positions[0][first] / 100 + unitStates[first][22] < positions[0][second] / 100 + unitStates[second][22]) {
            unitStates[first][4] = (short) (unitStates[first][4] + Math.abs((units[first][4] + unitStates[first][29]) / 6));
            unitStates[second][4] = (short) (unitStates[second][4] - Math.abs((units[second][4] + unitStates[second][29]) / 6));
        }

        if (positions[0][first] / 100 + unitStates[first][22] == positions[0][second] / 100 + unitStates[second][22]) {
            unitStates[first][4] = (short) (unitStates[first][4] * 99 / 100);
            unitStates[second][4] = (short) (unitStates[second][4] * 70 / 100);
        }

    }

    /**
     * Shifts the coordinate history one step and advances the unit by three quarters of its speed
     * divided by speedScale, per sub-step. Outside the open range x -25000..21000 and y
     * -30000..26000, the unit is not moved; it is stopped and put to rest, and its chain partner
     * is put to rest as well. speedScale must be nonzero, and tick calls this only inside
     * sub-steps, where it is at least 100.
     */
    private static void updatePosition(int unit) {
        positions[4][unit] = positions[2][unit];
        positions[5][unit] = positions[3][unit];
        positions[2][unit] = positions[0][unit];
        positions[3][unit] = positions[1][unit];
        if (positions[1][unit] < 26000 && positions[1][unit] > -30000 && positions[0][unit] < 21000 && positions[0][unit] > -25000) {
            // Integer division truncates: a speed of 50 at scale 1000 moves 3*50*100/1000/4 = 3
            // per sub-step.
            positions[1][unit] += 3 * unitStates[unit][5] * 100 / speedScale / 4;
            positions[0][unit] += 3 * unitStates[unit][4] * 100 / speedScale / 4;
        } else {
            unitStates[unit][4] = unitStates[unit][5] = 0;
            unitStates[unit][7] = 1;
            if (Linkage.isChained(unit)) {
                unitStates[unitStates[unit][14]][7] = 1;
            }
        }

    }

    /**
     * Handles what a contact triggers beyond physics. A side-0 unit resting exactly on a type 6
     * carrier becomes held; otherwise a side-0 unit touching a trigger type is recorded in that
     * trigger's state 33 for tick to act on. Returns false only when a hold is made.
     */
    private static boolean engage(int unitA, int unitB) {
        if (units[unitB][6] == 6 && units[unitA][3] == 0 || units[unitA][6] == 6 && units[unitB][3] == 0) {
            // Swaps so that unitA is the type 6 carrier and unitB is the unit to be carried.
            if (units[unitB][6] == 6) {
                int tmp = unitB;
                unitB = unitA;
                unitA = tmp;
            }

            // a unit landing exactly on top of a type 6 carrier gets attached to it
            if (units[unitB][17] != 0 && unitStates[unitA][17] == -1) {
                // Requires a nonzero definition entry 17 on the carried unit and a carrier holding
                // nothing. Half height is doubled back, so with an odd height of 15 the carried
                // unit's bottom is taken 14 below its top.
                int y2 = positions[1][unitB] / 100 + units[unitB][14];
                int h2 = units[unitB][16] / 2;
                int y1 = positions[1][unitA] / 100 + units[unitA][14];
                if (y2 + (h2 << 1) == y1 && units[unitB][11] == 1 || y2 + (h2 << 1) == y1 && units[unitB][11] == 2) {
                    // Links both units through state 17, puts the carried unit to rest, and sets
                    // the carrier's state 29 to the carried unit's gravity, which tick adds to the
                    // carrier's vertical speed; the carrier's state 14 partner is woken.
                    unitStates[unitB][17] = (short) unitA;
                    unitStates[unitA][17] = (short) unitB;
                    unitStates[unitB][7] = 1;
                    unitStates[unitB][4] = 0;
                    unitStates[unitB][5] = 0;
                    unitStates[unitA][29] = units[unitB][4];
                    if (unitStates[unitA][14] != -1) {
                        unitStates[unitStates[unitA][14]][7] = 0;
                    }

                    AnimationControl.setFrame(unitStates[unitA][9], 0);
                    AnimationControl.setFlipped(unitStates[unitA][9], 0);
                    AnimationControl.setLayer(unitStates[unitA][9], 2);
                    return false;
                }
            }
        }

        if (unitB != -1) {
            // enemy is the side-0 unit when unitA is on side 0, and unit2 is the other. A type 37
            // unit passes the check on to the unit in its state 17.
            int enemy = unitB;
            int unit2 = unitA;
            if (units[unitA][3] == 0) {
                enemy = unitA;
                unit2 = unitB;
            }

            if (units[unit2][6] == 37) {
                unit2 = unitStates[unit2][17];
            }

            switch (units[unit2][6]) {
                case 3: {
                    // Two probes, each half the unit's width, cover its two ends. A hit at the
                    // left end records the toucher on this unit, and a hit at the right end
                    // records it on the unit in state 17, each only while that unit's state 11 is
                    // 0. A left hit breaks out before the right probe is tested.
                    int half = units[unit2][15] / 2;
                    Linkage.placeProbe(positions[0][unit2] - 100, positions[1][unit2] - 200, half, 4, 1, -1);
                    if (collides(enemy, 54, 0, 1) && unitStates[unit2][11] == 0) {
                        unitStates[unit2][33] = (short) enemy;
                        break;
                    }

                    short partner = unitStates[unit2][17];
                    Linkage.placeProbe(positions[0][unit2] + (units[unit2][0] - half + 1) * 100, positions[1][unit2] - 100, half, 4, 1, -1);
                    if (collides(enemy, 54, 0, 1) && unitStates[partner][11] == 0) {
                        unitStates[partner][33] = (short) enemy;
                    }
                    break;
                }
                case 5:
                    // The probe is a strip 10 high and 2 wider than the unit, starting 6 above its
                    // top.
                    Linkage.placeProbe(positions[0][unit2] - 100, positions[1][unit2] - 600, units[unit2][0] + 2, 10, 1, -1);
                    if (collides(enemy, 54, 0, 1)) {
                        unitStates[unit2][33] = (short) enemy;
                    }
                    break;
                case 7: {
                    // One probe 8 high, starting 6 above the box top, records the toucher. A
                    // second edge probe, on the side chosen by state 12, raises state 10 of type 9
                    // touchers, which the type 9 update then uses to remove them.
                    Linkage.placeProbe(positions[0][unit2] + unitStates[unit2][27] * 100, positions[1][unit2] + (units[unit2][14] - 6) * 100, units[unit2][15], 8, 1, -1);
                    if (collides(enemy, 54, 0, 1)) {
                        unitStates[unit2][33] = (short) enemy;
                    }

                    int edgeWidth = units[unit2][0] / 6 + 1;
                    short edgeHeight = units[unit2][16];
                    int edgeX;
                    if (unitStates[unit2][12] == 0) {
                        edgeX = positions[0][unit2] + units[unit2][0] * 100 + 100 - edgeWidth;
                    } else {
                        edgeX = positions[0][unit2] - 100;
                    }

                    Linkage.placeProbe(edgeX, positions[1][unit2] + units[unit2][14] * 100, edgeWidth, edgeHeight, 1, -1);
                    if (collides(enemy, 54, 0, 1) && units[enemy][6] == 9) {
                        ++unitStates[enemy][10];
                    }
                    break;
                }
                case 14:
                    // The probes for types 14, 20 and 39 sit at the point given by states 24 and
                    // 25, shifted up and left by their last argument times 100.
                    Linkage.placeProbe(positions[0][unit2] + unitStates[unit2][24] * 100 - 600, positions[1][unit2] + unitStates[unit2][25] * 100 - 600, 0, 0, 0, 6);
                    if (collides(enemy, 54, 0, 1)) {
                        unitStates[unit2][33] = (short) enemy;
                    }
                    break;
                case 20:
                    Linkage.placeProbe(positions[0][unit2] + unitStates[unit2][24] * 100 - 400, positions[1][unit2] + unitStates[unit2][25] * 100 - 400, 0, 0, 1, 4);
                    if (collides(enemy, 54, 0, 1)) {
                        unitStates[unit2][33] = (short) enemy;
                    }
                    break;
                case 38:
                    // Type 38 records every toucher without a probe test.
                    unitStates[unit2][33] = (short) enemy;
                    break;
                case 39:
                    Linkage.placeProbe(positions[0][unit2] + unitStates[unit2][24] * 100 - 700, positions[1][unit2] + unitStates[unit2][25] * 100 - 700, 0, 0, 1, 7);
                    if (collides(enemy, 54, 0, 1)) {
                        unitStates[unit2][33] = (short) enemy;
                    }
                    break;
                default:
                    break;
            }
        }

        return true;
    }

    /**
     * Returns the first overlapping unit without resolving anything, checking side-1 units before
     * side-0 ones, or -1 when there is none.
     */
    public static int findTarget(int unit) {
        return findNeighbor(unit, false);
    }

    /**
     * Tests the unit against every other live unit, side 1 first, after a coarse filter that
     * requires state entries 0 and 1 to differ by less than 60. With engage false it returns the
     * first overlap. With engage true it resolves and engages each overlap in turn and returns 0
     * if any was found, else -1. Each resolution can move the unit back, so later overlaps in the
     * same call are tested at the restored position.
     */
    private static int findNeighbor(int unit, boolean engage) {
        boolean found = false;

        for (int k = 0; k < sideCounts[1]; ++k) {
            short other;
            if ((other = sideUnits[1][k]) != unit && Math.abs(unitStates[other][0] - unitStates[unit][0]) < 60 && Math.abs(unitStates[other][1] - unitStates[unit][1]) < 60 && collides(unit, other, 0, 1)) {
                if (!engage) {
                    return other;
                }

                resolveContact(unit, other, -1);
                engage(unit, other);
                found = true;
            }
        }

        for (int k = 0; k < sideCounts[0]; ++k) {
            short other = sideUnits[0][k];
            if (unit != other && Math.abs(unitStates[other][0] - unitStates[unit][0]) < 60 && Math.abs(unitStates[other][1] - unitStates[unit][1]) < 60 && collides(unit, other, 0, 1)) {
                if (!engage) {
                    return other;
                }

                resolveContact(unit, other, -1);
                engage(unit, other);
                found = true;
            }
        }

        return found ? 0 : -1;
    }

    /**
     * Chooses a response mode from side, shape and type, with later rules overriding earlier ones.
     * Side 0 against side 1 is mode 0, side 0 against side 0 is mode 1, a kind 2 unit against side
     * 1 is mode 3, and any type 34 or 41 other is mode 4. Each mode changes speeds and undoes the
     * move. The type 27 reset and stall tracking after the switch run on every call, even when no
     * mode applies.
     */
    private static void resolveContact(int unit, int other, int mode) {
        if (units[unit][3] == 0 && units[other][3] == 1) {
            mode = 0;
        }

        if (units[unit][3] == 0 && units[other][3] == 0) {
            mode = 1;
        }

        if (units[unit][11] == 2 && units[other][3] == 1) {
            mode = 3;
        }

        if (units[other][6] == 34 || units[other][6] == 41) {
            mode = 4;
        }

        switch (mode) {
            case 0: {
                // Mode 0 uses the unit's radius, so the moving unit is handled as a circle against
                // the other's box.
                int ux = positions[0][unit] / 100 + unitStates[unit][27];
                int uy = positions[1][unit] / 100 + units[unit][14];
                short radius = units[unit][9];
                int weight = units[unit][4] + unitStates[unit][29];
                int centerX = ux + radius;
                int ox = positions[0][other] / 100 + unitStates[other][27];
                int oy = positions[1][other] / 100 + units[other][14];
                short ow = units[other][15];
                short oh = units[other][16];
                int touchLeft = 0;
                int touchRight = 0;
                int touchTop = 0;
                int touchBottom = 0;
                int sliding = 0;
                // Touch flags require exact edge contact in whole units, e.g. the circle's last
                // column equal to the box's first column.
                if (ux + (radius << 1) - 1 == ox) {
                    touchLeft = 1;
                }

                if (ux == ox + ow - 1) {
                    touchRight = 1;
                }

                if (uy + (radius << 1) - 1 == oy) {
                    touchTop = 1;
                }

                if (uy == oy + oh - 1) {
                    touchBottom = 1;
                }

                // Sliding is decided before any reversal. It holds when the unit is not moving
                // into any touched face, or when it touches a side while standing still
                // horizontally.
                if ((touchLeft == 0 || unitStates[unit][4] <= 0) && (touchRight == 0 || unitStates[unit][4] >= 0) && (touchTop == 0 || unitStates[unit][5] <= 0)
                        && (touchBottom == 0 || unitStates[unit][5] >= 0)) {
                    sliding = 1;
                }

                if ((touchLeft != 0 || touchRight != 0) && unitStates[unit][4] == 0) {
                    sliding = 1;
                }

                // Moving into a face reverses that component and scales it by entry 2, divided by
                // 100 horizontally and by 120 vertically. With entry 2 at 60, vx 300 becomes -180
                // and vy 300 becomes -150.
                if (touchLeft != 0 && unitStates[unit][4] > 0 || touchRight != 0 && unitStates[unit][4] < 0) {
                    unitStates[unit][4] = (short) (-unitStates[unit][4]);
                    unitStates[unit][4] = (short) (unitStates[unit][4] * units[unit][2] / 100);
                }

                if (touchTop != 0 && unitStates[unit][5] > 0 || touchBottom != 0 && unitStates[unit][5] < 0) {
                    unitStates[unit][5] = (short) (-unitStates[unit][5]);
                    unitStates[unit][5] = (short) (unitStates[unit][5] * units[unit][2] / 120);
                }

                // Sliding halves and reverses vy, and pushes vx away from the other's left edge by
                // the same amount, replacing vx if it still points the wrong way. Example: vy 400
                // and vx 50 with the centre left of ox give vy -200 and vx -150.
                if (sliding != 0) {
                    short oldVy = unitStates[unit][5];
                    unitStates[unit][5] = (short) (-oldVy * 50 / 100);
                    int bounce = Math.abs(oldVy * 50 / 100);
                    if (centerX < ox) {
                        unitStates[unit][4] = (short) (unitStates[unit][4] - bounce);
                        if (unitStates[unit][4] > 0) {
                            unitStates[unit][4] = (short) (-bounce);
                        }
                    }

                    if (centerX > ox) {
                        unitStates[unit][4] = (short) (unitStates[unit][4] + bounce);
                        if (unitStates[unit][4] < 0) {
                            unitStates[unit][4] = (short) bounce;
                        }
                    }
                }

                // Without sliding, small speeds settle: vy up to twice the weight is zeroed while
                // the unit is above the other's bottom edge, and vx up to 100 is zeroed.
                if (sliding == 0) {
                    if (Math.abs(unitStates[unit][5]) <= weight * 2 && uy < oy + oh - 1) {
                        unitStates[unit][5] = 0;
                    }

                    if (Math.abs(unitStates[unit][4]) <= 100) {
                        unitStates[unit][4] = 0;
                    }
                }

                // A nearly still unit whose centre lies past either side edge gets a nudge of 35
                // outward, and a type 3 other adds 105 to the right or left depending on its state
                // 11.
                if (Math.abs(unitStates[unit][4]) <= 50) {
                    int unitCenterX = positions[0][unit] / 100 + unitStates[unit][27] + units[unit][9];
                    int otherLeft = positions[0][other] / 100 + unitStates[other][27];
                    if (unitCenterX > otherLeft + units[other][15]) {
                        unitStates[unit][4] = (short) (unitStates[unit][4] + 35);
                    }

                    if (unitCenterX < otherLeft) {
                        unitStates[unit][4] = (short) (unitStates[unit][4] - 35);
                    }

                    if (units[other][6] == 3) {
                        if (unitStates[other][11] == 0) {
                            unitStates[unit][4] = (short) (unitStates[unit][4] + 105);
                        } else {
                            unitStates[unit][4] = (short) (unitStates[unit][4] - 105);
                        }
                    }
                }

                // The sub-step move is undone, and a unit left with no speed is put to rest.
                positions[0][unit] = positions[2][unit];
                positions[1][unit] = positions[3][unit];
                if (unitStates[unit][4] == 0 && unitStates[unit][5] == 0) {
                    unitStates[unit][7] = 1;
                }

                focusUnit = -1;
                break;
            }
            case 1: {
                positions[0][unit] = positions[2][unit];
                positions[1][unit] = positions[3][unit];
                unitStates[other][7] = 0;
                short vx1 = unitStates[unit][4];
                short vy1 = unitStates[unit][5];
                short vx2 = unitStates[other][4];
                short vy2 = unitStates[other][5];
                // Speeds are exchanged as in a weighted elastic collision, using absolute gravity
                // plus state 29 as weights, and each result is scaled by the unit's own entry 2.
                // Example: equal weights 10 with vx 200 and 0 give new vx 0 and 200 before
                // scaling.
                int weight1 = Math.abs(units[unit][4] + unitStates[unit][29]);
                int weight2 = Math.abs(units[other][4] + unitStates[other][29]);
                int halfWidth1 = units[unit][15] / 2;
                int halfWidth2 = units[other][15] / 2;
                // weighted exchange of velocities between the two units
                int newVx1 = (weight2 * 2 * vx2 + weight1 * vx1 - weight2 * vx1) / (weight1 + weight2);
                int newVx2 = (weight1 * 2 * vx1 + weight2 * vx2 - weight1 * vx2) / (weight1 + weight2);
                int newVy1 = (weight2 * 2 * vy2 + weight1 * vy1 - weight2 * vy1) / (weight1 + weight2);
                int newVy2 = (weight1 * 2 * vy1 + weight2 * vy2 - weight1 * vy2) / (weight1 + weight2);
                unitStates[unit][4] = (short) (newVx1 * units[unit][2] / 100);
                unitStates[other][4] = (short) (newVx2 * units[other][2] / 100);
                unitStates[unit][5] = (short) (newVy1 * units[unit][2] / 100);
                unitStates[other][5] = (short) (newVy2 * units[other][2] / 100);
                // The units are then pushed 300 apart horizontally by comparing centres, with half
                // of entry 15 as half width, and both are woken.
                if (positions[0][unit] / 100 + unitStates[unit][27] + halfWidth1 < unitStates[other][27] + positions[0][other] / 100 + halfWidth2) {
                    unitStates[unit][7] = 0;
                    unitStates[other][7] = 0;
                    unitStates[unit][4] = (short) (unitStates[unit][4] - 300);
                    unitStates[other][4] = (short) (unitStates[other][4] + 300);
                } else {
                    unitStates[unit][7] = 0;
                    unitStates[other][7] = 0;
                    unitStates[unit][4] = (short) (unitStates[unit][4] + 300);
                    unitStates[other][4] = (short) (unitStates[other][4] - 300);
                }

                short linked;
                // Unless the two units are chained to each other, each one's unfixed partner gets
                // half of that unit's speed and has its move undone.
                if ((linked = unitStates[unit][14]) != other) {
                    if (linked != -1 && !Linkage.isChainFixed(unit, linked)) {
                        unitStates[linked][5] = (short) (unitStates[unit][5] / 2);
                        unitStates[linked][4] = (short) (unitStates[unit][4] / 2);
                        positions[0][linked] = positions[2][linked];
                        positions[1][linked] = positions[3][linked];
                    }

                    short otherLinked;
                    if ((otherLinked = unitStates[other][14]) != -1 && !Linkage.isChainFixed(other, otherLinked)) {
                        unitStates[otherLinked][5] = (short) (unitStates[other][5] / 2);
                        unitStates[otherLinked][4] = (short) (unitStates[other][4] / 2);
                        positions[0][otherLinked] = positions[2][otherLinked];
                        positions[1][otherLinked] = positions[3][otherLinked];
                    }
                }

                positions[0][unit] = positions[2][unit];
                positions[1][unit] = positions[3][unit];
                positions[0][other] = positions[2][other];
                positions[1][other] = positions[3][other];
                break;
            }
            case 3: {
                // Mode 3 handles a box against a side-1 unit. It uses box edges (size minus 1) and
                // the same bounce rule as mode 0, but has no sliding; instead it settles vy,
                // halves small vy and damps both components by 2%.
                int ux = positions[0][unit] / 100 + unitStates[unit][27];
                int uy = positions[1][unit] / 100 + units[unit][14];
                int uw = units[unit][15] - 1;
                int uh = units[unit][16] - 1;
                int weight = units[unit][4] + unitStates[unit][29];
                int ox = positions[0][other] / 100 + unitStates[other][27];
                int oy = positions[1][other] / 100 + units[other][14];
                int ow = units[other][15] - 1;
                int oh = units[other][16] - 1;
                int touchLeft = 0;
                int touchRight = 0;
                int touchTop = 0;
                int touchBottom = 0;
                if (ux + uw == ox) {
                    touchLeft = 1;
                }

                if (ux == ox + ow) {
                    touchRight = 1;
                }

                if (uy + uh == oy) {
                    touchTop = 1;
                }

                if (uy == oy + oh) {
                    touchBottom = 1;
                }

                if (touchLeft != 0 && unitStates[unit][4] > 0 || touchRight != 0 && unitStates[unit][4] < 0) {
                    unitStates[unit][4] = (short) (-unitStates[unit][4] * units[unit][2] / 100);
                }

                if (touchTop != 0 && unitStates[unit][5] > 0 || touchBottom != 0 && unitStates[unit][5] < 0) {
                    unitStates[unit][5] = (short) (-unitStates[unit][5] * units[unit][2] / 120);
                }

                // Example with weight 50: vy 40 above the other's bottom edge is zeroed, unless
                // the unit is chained to a type 9. vy 80 passes on to the halving rule and becomes
                // 40.
                if (Math.abs(unitStates[unit][5]) <= weight) {
                    if (Linkage.isChained(unit)) {
                        if (uy < oy + oh && units[unitStates[unit][14]][6] != 9) {
                            unitStates[unit][5] = 0;
                        }
                    } else if (uy < oy + oh) {
                        unitStates[unit][5] = 0;
                    }
                }

                if (Math.abs(unitStates[unit][5]) <= weight * 2) {
                    unitStates[unit][5] = (short) (unitStates[unit][5] / 2);
                }

                if (Math.abs(unitStates[unit][4]) <= 50 && units[unit][11] == 2) {
                    int unitCenterX = positions[0][unit] / 100 + unitStates[unit][27] + units[unit][15] / 2;
                    int otherLeft = positions[0][other] / 100 + unitStates[other][27];
                    if (unitCenterX >= otherLeft + units[other][15]) {
                        unitStates[unit][4] = (short) (unitStates[unit][4] + 35);
                    }

                    if (unitCenterX <= otherLeft) {
                        unitStates[unit][4] = (short) (unitStates[unit][4] - 35);
                    }
                }

                unitStates[unit][4] = (short) (unitStates[unit][4] * 98 / 100);
                unitStates[unit][5] = (short) (unitStates[unit][5] * 98 / 100);
                // A unit chained to a type 9 stays awake even when both speeds reach zero.
                if (unitStates[unit][4] == 0 && unitStates[unit][5] == 0 && (!Linkage.isChained(unit) || units[unitStates[unit][14]][6] != 9)) {
                    unitStates[unit][7] = 1;
                }

                positions[0][unit] = positions[2][unit];
                positions[1][unit] = positions[3][unit];
                break;
            }
            case 4: {
                // Mode 4 is the slope response. The surface height under the unit comes from the
                // slope's facing in state 12, at half a unit per unit of horizontal distance. The
                // unit is restored two moves back (rows 4 and 5) rather than one.
                int passed = 0;
                int ux = positions[0][unit] / 100 + unitStates[unit][27];
                int radius = units[unit][9];
                if (units[unit][11] == 2) {
                    radius = units[unit][15] / 2;
                }

                int ox = positions[0][other] / 100;
                int surfaceY = positions[1][other] / 100;
                short ow = units[other][15];
                short facing;
                // sloped surface: its height at the unit follows the horizontal offset
                if ((facing = unitStates[other][12]) == 0) {
                    surfaceY += (ux - ox) / 2;
                }

                if (facing == 1) {
                    surfaceY += (ox + ow - (ux + radius * 2)) / 2;
                }

                int below = 0;
                // below marks a unit whose bottom is lower than the surface plus the slope's entry
                // 7.
                if (positions[1][unit] / 100 + units[unit][16] > surfaceY + units[other][7]) {
                    below = 1;
                }

                // Hitting a vertical side of the slope while moving into it gives a plain bounce;
                // every other case redirects speed along the slope.
                if (ux + (radius << 1) - 1 == ox && unitStates[unit][4] > 0 || ux == ox + ow && unitStates[unit][4] < 0) {
                    unitStates[unit][4] = (short) (-unitStates[unit][4] * units[unit][2] / 100);
                } else {
                    if (Math.abs(unitStates[unit][4]) <= 100) {
                        if (facing == 0) {
                            if (ux + radius < ox) {
                                unitStates[unit][4] = (short) (-Math.abs(unitStates[unit][4] << 2) - 20);
                            }
                        } else if (ux + radius > ox + ow) {
                            unitStates[unit][4] = (short) (Math.abs(unitStates[unit][4] << 2) + 20);
                        }
                    }

                    if (Math.abs(unitStates[unit][4]) <= 100 && units[unit][11] == 2) {
                        if (unitStates[other][12] == 1) {
                            if (ux + radius < ox) {
                                unitStates[unit][4] = (short) (-Math.abs(unitStates[unit][4] << 2) - 20);
                            }
                        } else if (ux + radius > ox + ow) {
                            unitStates[unit][4] = (short) (Math.abs(unitStates[unit][4] << 2) + 20);
                        }
                    }

                    // passed marks a unit whose centre is at or left of the slope's left edge for
                    // facing 0, or at or right of its right edge for facing 1.
                    if (ux + radius <= ox && facing == 0 || ux + radius >= ox + ow && facing == 1) {
                        passed = 1;
                    }

                    // Half of the vertical speed is turned into horizontal speed, with the sign
                    // set by facing and by passed. speedX is captured first; a slow unit near the
                    // top loses speedX from vy, while any other has vy reversed. Example: vx 200,
                    // vy 300, weight 100, facing 0, not passed, near the top gives vx 350 and vy
                    // 100, and entry 2 of 80 then yields 280 and 80.
                    int speedX = Math.abs(unitStates[unit][4]);
                    int halfSpeedY = Math.abs(unitStates[unit][5] / 2);
                    if (passed == 0) {
                        if (unitStates[other][12] != 0) {
                            unitStates[unit][4] = (short) (unitStates[unit][4] - halfSpeedY);
                        } else {
                            unitStates[unit][4] = (short) (unitStates[unit][4] + halfSpeedY);
                        }
                    } else if (unitStates[other][12] == 0) {
                        unitStates[unit][4] = (short) (unitStates[unit][4] - halfSpeedY);
                    } else {
                        unitStates[unit][4] = (short) (unitStates[unit][4] + halfSpeedY);
                    }

                    if (Math.abs(unitStates[unit][5]) < (units[unit][4] + unitStates[unit][29]) << 2
                            && positions[3][unit] <= positions[1][other] + units[other][7] * 100) {
                        unitStates[unit][5] = (short) (unitStates[unit][5] - speedX);
                    } else {
                        unitStates[unit][5] = (short) (-unitStates[unit][5]);
                    }

                    // A unit below the surface that has not passed has vx reversed, and its vy is
                    // made non-negative.
                    if (below != 0 && passed == 0) {
                        unitStates[unit][4] = (short) (-unitStates[unit][4]);
                    }

                    if (below != 0 && unitStates[unit][5] < 0) {
                        unitStates[unit][5] = (short) (-unitStates[unit][5]);
                    }
                }

                unitStates[unit][5] = (short) (unitStates[unit][5] * units[unit][2] / 100);
                unitStates[unit][4] = (short) (unitStates[unit][4] * units[unit][2] / 100);
                if (unitStates[unit][4] == 0 && unitStates[unit][5] == 0) {
                    unitStates[unit][7] = 1;
                }

                // Only the first slow unit on a slope is kept in focusUnit until mode 0 clears it.
                if (Math.abs(unitStates[unit][4]) < 100 && Math.abs(unitStates[unit][5]) < units[unit][4] && focusUnit == -1) {
                    focusUnit = unit;
                }

                positions[0][unit] = positions[4][unit];
                positions[1][unit] = positions[5][unit];
                break;
            }
            default:
                break;
        }

        // Type 27 units whose state 11 is 3 have state 10 reset on contact, but only while the
        // first unit's state 10 is below 32.
        if (unitStates[unit][10] < 32) {
            if (units[unit][6] == 27 && unitStates[unit][11] == 3) {
                unitStates[unit][10] = 0;
            }

            if (units[other][6] == 27 && unitStates[other][11] == 3) {
                unitStates[other][10] = 0;
            }
        }

        int id = unit;
        // hadContact makes tick count this tick in contactTicks.
        hadContact = true;
        // a unit that keeps colliding without moving is put to rest
        if (unitStates[id][37] == 0) {
            unitStates[id][36] = (short) (positions[0][id] / 100);
            unitStates[id][40] = (short) (positions[1][id] / 100);
            unitStates[id][37] = 1;
        } else {
            // Only contacts within 2 of the stored anchor are counted; the anchor does not move
            // when the unit strays, and the counter is never lowered here. Example: after the
            // first contact sets 1, fifty more near the anchor bring it to 51, which is above
            // stallLimit, so the unit stops and its counter restarts at 0.
            if (Math.abs(unitStates[id][36] - positions[0][id] / 100) < 2 && Math.abs(unitStates[id][40] - positions[1][id] / 100) < 2) {
                ++unitStates[id][37];
            }

            if (unitStates[id][37] <= stallLimit) {
                return;
            }

            unitStates[id][7] = 1;
            unitStates[id][4] = 0;
            unitStates[id][5] = 0;
            unitStates[id][37] = 0;
        }
    }
}
