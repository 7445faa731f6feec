import java.util.Vector;

/**
 * Per-frame battle logic for enemies, the ally, waves and respawns. It works on world.units by
 * index.
 */
public final class BattleMenu {
        int animCounter;
        World world;
        public static int[] slots = new int[4];
        private static short cooldown2;
        public static byte mode;
        public static byte[] imageData;
        public static int counter;
        private static boolean busy;
        public static boolean hasUpgrade;
        public static byte[] backgroundImage;
        public static byte cursorStyle;
        public static byte[] arrowImage;
        public static byte flags;
        public static byte[] barImageId;
        public static byte digitImageId;
        public static byte alertLevel;
        public static short cameraX;
        public static short bonusPoints;
        private int menuState = 0;
        public static int[] pageBuffer;
        public static int stageW;
        public static int stageH;
        protected int flashTimer;
        public static short currentLevel;
        private int activeCount;
        private int[] activeIndices;
        private static byte aiMode;
        public static short bonus;
        public byte byteW;
        private int cooldown3;
        private byte busy2;
        public static byte bossSpawned;
        private int dialogTimer;
        public static boolean aiEnabled;
        private int bonusCount = 0;
        private byte alertFlag = 0;
        Vector eventQueue = new Vector();
        private int currentIdx = 0;

        /**
         * Enemy AI for one frame: attack when the player is in reach, otherwise wander toward a
         * target.
         */
        private void stepMonster(int idx, int range, int variant, boolean altAi) {
                int hit = 0;
                world.units[idx].alertTimer--;
                if (world.units[idx].alertTimer < 0) world.units[idx].alertTimer = 0;

                // units far away from the visible area are not updated
                if (Math.abs(world.units[idx].posX - (world.camera.x + 120)) > 180) return;
                // The distance check above measures from camera.x + 120, the middle of the
                // 240-wide view, so a unit more than 60 px beyond either edge is frozen. Only
                // states 3 and 2 act.
                if (world.units[idx].state != 3 && world.units[idx].state != 2) return;

                if (world.units[world.playerIndex].state != 10 && world.units[world.playerIndex].state != 5) {
                        if (world.units[idx].idleLimit == 0) {
                                // The attack window spans from range above the unit down to 3
                                // below. Horizontally it reaches ownerIndex px in front: facing 0
                                // looks toward larger X and facing 1 toward smaller X.
                                if (world.units[world.playerIndex].posY > world.units[idx].posY - range && world.units[world.playerIndex].posY < world.units[idx].posY + 4 &&
                                        (world.units[idx].getFacing() == 0 && world.units[world.playerIndex].posX > world.units[idx].posX && world.units[world.playerIndex].posX < world.units[idx].posX + world.units[idx].ownerIndex ||
                                         world.units[idx].getFacing() == 1 && world.units[world.playerIndex].posX < world.units[idx].posX && world.units[world.playerIndex].posX > world.units[idx].posX - world.units[idx].ownerIndex)) {
                                        // Types 273 and 280 choose among special actions. Half of
                                        // chainLength is the threshold, so chainLength 200 gives
                                        // 100.
                                        if (world.units[idx].type != 273 && world.units[idx].type != 280) {
                                                setUnitAction(idx, (byte) 4);
                                        } else if (world.units[idx].type == 273 && world.units[idx].chainTimer < world.units[idx].chainLength * 50 / 100 && GameUtil.randomInt(100) < 30) {
                                                if (GameUtil.randomInt(100) < 50) {
                                                        setUnitAction(idx, (byte) 26);
                                                } else {
                                                        setUnitAction(idx, (byte) 25);
                                                }
                                                world.units[idx].idleLimit = world.units[idx].baseIdle;
                                        } else if (world.units[idx].type == 273 && GameUtil.randomInt(100) < 50) {
                                                setUnitAction(idx, (byte) 24);
                                                world.units[idx].idleLimit = world.units[idx].baseIdle;
                                        } else if (world.units[idx].type != 273
                                                        && (world.units[idx].type != 280 || GameUtil.randomInt(100) > 30 || world.units[idx].chainTimer >= world.units[idx].chainLength * 50 / 100)) {
                                                setUnitAction(idx, (byte) 4);
                                        } else {
                                                setUnitAction(idx, (byte) 23);
                                        }
                                }
                                // hit is set whenever idleLimit is 0, even when the player is
                                // outside the attack window. That also blocks the wandering branch
                                // below for this frame.
                                hit = 1;
                        } else {
                                if (world.units[world.playerIndex].posY > world.units[idx].posY - range && world.units[world.playerIndex].posY < world.units[idx].posY + 4 &&
                                        (world.units[idx].getFacing() == 0 && world.units[world.playerIndex].posX > world.units[idx].posX && world.units[world.playerIndex].posX < world.units[idx].posX + world.units[idx].ownerIndex ||
                                         world.units[idx].getFacing() == 1 && world.units[world.playerIndex].posX < world.units[idx].posX && world.units[world.playerIndex].posX > world.units[idx].posX - world.units[idx].ownerIndex)) {
                                        setUnitAction(idx, (byte) 2);
                                }
                        }
                        // After an attack attempt the unit may also be sent 40 px up or down, 25%
                        // each.
                        if (hit != 0) {
                                world.units[idx].idleLimit = world.units[idx].baseIdle;
                                if (GameUtil.randomInt(100) < 50) {
                                        if (GameUtil.randomInt(100) < 50) {
                                                world.units[idx].targetX = world.units[idx].posX;
                                                world.units[idx].targetY = world.units[idx].posY - 40;
                                        } else {
                                                world.units[idx].targetX = world.units[idx].posX;
                                                world.units[idx].targetY = world.units[idx].posY + 40;
                                        }
                                }
                        }
                }

                // The unit wanders only when it did not try to attack and its idle time has run
                // out. It is pushed by fallSpeed per frame while its X is within half its bounds
                // height of the left edge or beyond the map width plus that half.
                if (hit == 0 && world.units[idx].alertTimer == 0) {
                        // push units back inside the map borders
                        if (world.units[idx].posX < world.units[idx].getBounds(50)[3] / 2) {
                                setUnitAction(idx, (byte) 3);
                                world.units[idx].posX += world.units[idx].fallSpeed;
                        } else if (world.units[idx].posX > world.tilesWide * world.tileSize + world.units[idx].getBounds(50)[3] / 2) {
                                setUnitAction(idx, (byte) 3);
                                world.units[idx].posX -= world.units[idx].fallSpeed;
                        } else {
                                if (world.units[idx].targetX < 0) {
                                        if (world.units[idx].type == 7 || world.units[idx].type == 10 || world.units[idx].type == 31) {
                                                dash(idx);
                                        } else {
                                                chooseMoveTarget(idx, altAi);
                                        }
                                }

                                // Clamps the target to the map in pixels, using tilesWide <<
                                // tileShift and tilesHigh << tileShift. After this, targetX is
                                // never negative, so the no-target test above only sees a negative
                                // value set outside this method.
                                world.units[idx].targetX = Math.max(world.units[idx].targetX, 0);
                                world.units[idx].targetX = Math.min(world.units[idx].targetX, world.tilesWide << world.tileShift);
                                world.units[idx].targetY = Math.max(world.units[idx].targetY, 0);
                                world.units[idx].targetY = Math.min(world.units[idx].targetY, world.tilesHigh << world.tileShift);

                                if (world.units[idx].getFacing() == 0 && world.units[idx].posX > world.units[world.playerIndex].posX) {
                                        world.units[idx].direction = 3;
                                } else if (world.units[idx].getFacing() == 1 && world.units[idx].posX < world.units[world.playerIndex].posX) {
                                        world.units[idx].direction = 1;
                                }

                                // Reaching the target, or failing to move, makes the unit idle for
                                // baseIdle frames, unless the roll below picks a new target and
                                // clears the wait.
                                if (!moveTowards(idx, world.units[idx].targetX, world.units[idx].targetY, world.units[idx].fallSpeed, true)) {
                                        setUnitAction(idx, (byte) 2);
                                        world.units[idx].alertTimer = world.units[idx].baseIdle;

                                        // Manhattan distance. The chance to pick a new target at
                                        // once is jumpRange percent, plus half of the rest when
                                        // closer than 100. For example, jumpRange 40 at distance
                                        // 80 gives 40 + 30 = 70%. Type 31 dashes only when
                                        // choosing its first target above; here it uses
                                        // chooseMoveTarget.
                                        int dist = Math.abs(world.units[idx].posX - world.units[world.playerIndex].posX) + Math.abs(world.units[idx].posY - world.units[world.playerIndex].posY);
                                        if (GameUtil.randomInt(100) < world.units[idx].jumpRange + (dist < 100 ? (100 - world.units[idx].jumpRange) / 2 : 0)) {
                                                if (world.units[idx].type == 7 || world.units[idx].type == 10) {
                                                        dash(idx);
                                                } else {
                                                        chooseMoveTarget(idx, altAi);
                                                }
                                                world.units[idx].alertTimer = 0;
                                        }
                                }
                        }
                } else if (world.units[idx].state == 2) {
                        if (world.units[idx].getFacing() == 0 && world.units[idx].posX > world.units[world.playerIndex].posX) {
                                world.units[idx].direction = 3;
                                setUnitAction(idx, (byte) 2);
                        } else if (world.units[idx].getFacing() == 1 && world.units[idx].posX < world.units[world.playerIndex].posX) {
                                world.units[idx].direction = 1;
                                setUnitAction(idx, (byte) 2);
                        }
                }
        }

        private void chooseMoveTarget(int idx, boolean altAi) {
                // The player box is 40 × 50, centred on the player's position. A unit already
                // touching it steps 30 px to either side, on the player's row.
                if (GameUtil.rectOverlap(world.units[idx].getBounds(50),
                                new int[]{world.units[world.playerIndex].posX - 20, world.units[world.playerIndex].posY - 25, 40, 50}) == 1) {
                        // already touching the player: step to one of its sides
                        if (GameUtil.randomInt(2) == 0) {
                                world.units[idx].targetX = world.units[world.playerIndex].posX - 30;
                        } else {
                                world.units[idx].targetX = world.units[world.playerIndex].posX + 30;
                        }
                        world.units[idx].targetY = world.units[world.playerIndex].posY;
                } else {
                        int dx = Math.abs(world.units[idx].posX - world.units[world.playerIndex].posX);
                        int dy = Math.abs(world.units[idx].posY - world.units[world.playerIndex].posY);

                        // Wide horizontal gaps favour closing in sideways and tall vertical gaps
                        // favour moving vertically. With dx 200 and dy 20 the chance is 50 + 16 =
                        // 66%. With dx 0 and dy 300 the bound is -10, so this branch is never
                        // taken. A bound above 100 always takes it.
                        if (GameUtil.randomInt(100) < 50 + (dx - (dy * 2)) / 10) {
                                if (world.units[idx].posX > world.units[world.playerIndex].posX) {
                                        world.units[idx].targetX = world.units[idx].posX - 40;
                                        world.units[idx].targetY = world.units[idx].posY;
                                } else {
                                        world.units[idx].targetX = world.units[idx].posX + 40;
                                        world.units[idx].targetY = world.units[idx].posY;
                                }
                        } else if (altAi || GameUtil.randomInt(100) < 35) {
                                if (world.units[idx].posY > world.units[world.playerIndex].posY) {
                                        world.units[idx].targetX = world.units[idx].posX;
                                        // Approaching vertically uses 20 px steps when within 40,
                                        // so the unit does not overshoot.
                                        world.units[idx].targetY = world.units[idx].posY - (dy < 40 ? 20 : 40);
                                } else {
                                        world.units[idx].targetX = world.units[idx].posX;
                                        world.units[idx].targetY = world.units[idx].posY + (dy < 40 ? 20 : 40);
                                }
                        } else {
                                if (GameUtil.randomInt(100) < 50) {
                                        world.units[idx].targetX = world.units[idx].posX;
                                        world.units[idx].targetY = world.units[idx].posY + 40;
                                } else {
                                        world.units[idx].targetX = world.units[idx].posX;
                                        world.units[idx].targetY = world.units[idx].posY - 40;
                                }
                        }
                }
        }

        private void dash(int idx) {
                // (facing << 1) - 1 maps facing 0 to -1 and facing 1 to +1. Facing 0 targets (posX
                // - 80, posY - 40) and facing 1 targets (posX + 80, posY + 40).
                world.units[idx].targetX = world.units[idx].posX + ((world.units[idx].getFacing() << 1) - 1) * 80;
                world.units[idx].targetY = world.units[idx].posY + ((world.units[idx].getFacing() << 1) - 1) * 40;
        }

        private void updateWave() {
                // The arena threshold is level * 10, capped at 100. Level 4 needs 40 and level 12
                // needs 100. Every enemy of types 6–35 or 272–294 is then marked with cooldown2 =
                // 1.
                if (GameTables.arenaMode && bonusCount >= Math.min(PlayerData.level * 10, 100)) {
                        for (int idx = world.unitCount - 1; idx >= 0; idx--) {
                                if ((world.units[idx].type >= 6 && world.units[idx].type <= 35 || world.units[idx].type >= 272 && world.units[idx].type <= 294) && world.units[idx].cooldown2 == 0) {
                                        world.units[idx].cooldown2 = 1;
                                }
                        }
                        // alertFlag latches after the first type-215 unit is marked, so this
                        // happens once. The marking waits until no busy == 2 enemy is left with
                        // chainTimer > 0 or cooldown2 still 0.
                        if (alertFlag == 0) {
                                byte allCleared = 1;
                                for (int idx = 0; idx < world.unitCount; idx++) {
                                        if ((world.units[idx].type >= 6 && world.units[idx].type <= 35 || world.units[idx].type >= 272 && world.units[idx].type <= 294) &&
                                                        world.units[idx].busy == 2 && (world.units[idx].chainTimer > 0 || world.units[idx].cooldown2 == 0)) {
                                                allCleared = 0;
                                                break;
                                        }
                                }
                                if (allCleared != 0) {
                                        for (int idx2 = 0; idx2 < world.unitCount; idx2++) {
                                                if (world.units[idx2].type == 215 && world.units[idx2].cooldown2 == 0) {
                                                        world.units[idx2].cooldown2 = 1;
                                                        alertFlag = 1;
                                                        break;
                                                }
                                        }
                                }
                        }
                }
                if (aiMode == 2) {
                        for (int idx = world.unitCount - 1; idx >= 0; idx--) {
                                boolean handled = false;
                                // on some levels an enemy cannot drop below a health threshold
                                switch (currentLevel) {
                                        case 15:
                                                // While quest 24 is open on level 15, the busy == 2
                                                // unit cannot fall below half its chainLength. On
                                                // level 46, with quest 27, the floor is 10%, so
                                                // chainLength 300 gives a floor of 30.
                                                if (world.units[idx].busy == 2 && PlayerData.questIds[0] == 24 && !ItemTable.isFlagSet(PlayerData.questIds[0]) &&
                                                                world.units[idx].chainTimer <= world.units[idx].chainLength / 2) {
                                                        world.units[idx].chainTimer = world.units[idx].chainLength / 2;
                                                        flashTimer = 50;
                                                        handled = true;
                                                        break;
                                                }
                                                break;
                                        case 46:
                                                if (world.units[idx].busy == 2 && PlayerData.questIds[0] == 27 && !ItemTable.isFlagSet(PlayerData.questIds[0]) &&
                                                                world.units[idx].chainTimer <= world.units[idx].chainLength * 10 / 100) {
                                                        flashTimer = 50;
                                                        world.units[idx].chainTimer = world.units[idx].chainLength * 10 / 100;
                                                        handled = true;
                                                        break;
                                                }
                                                break;
                                }
                                // Once any unit is clamped by a level floor, this break leaves the
                                // whole loop, so units at lower indices skip both the floor check
                                // and the hasItem check for this frame.
                                if (handled) break;
                                // A hasItem unit at chainTimer 0 or below takes each living
                                // category-2 unit with busy != 2 down by its whole chainTimer.
                                if (world.units[idx].hasItem == 1 && world.units[idx].chainTimer <= 0) {
                                        for (int idx2 = world.unitCount - 1; idx2 >= 0; idx2--) {
                                                if (world.units[idx2].busy != 2 && world.units[idx2].chainTimer > 0 &&
                                                                world.units[idx2].state != 0 && world.units[idx2].state != 6 && world.units[idx2].category == 2) {
                                                        applyHealthChange(idx2, -world.units[idx2].chainTimer, true);
                                                }
                                        }
                                }
                        }
                }
                // busy2 delays the wave-end check. Setting it to 14 below skips the check for 14
                // frames.
                if (busy2 > 0) {
                        busy2--;
                        return;
                }
                // A wave is done when no typeGroup 2 unit outside types 290–294 is alive with
                // cooldown2 1, and no extra unit of type 400–416 is alive. bossSpawned latches to
                // 1, so this runs once until it is reset elsewhere.
                if (aiMode == 2 && bossSpawned == 0) {
                        boolean waveDone = true;
                        for (int idx = world.unitCount - 1; idx >= 0; idx--) {
                                if (World.typeGroup(world.units[idx].type) == 2 && (world.units[idx].type < 290 || world.units[idx].type > 294) &&
                                                world.units[idx].state != 0 && world.units[idx].cooldown2 == 1) {
                                        waveDone = false;
                                        break;
                                }
                        }
                        // Extra units are stored right after the regular ones, at indices
                        // unitCount to unitCount + extraUnitCount - 1, so units must hold at least
                        // that many entries.
                        for (int idx = world.unitCount; idx < world.unitCount + GameTables.extraUnitCount; idx++) {
                                if (world.units[idx].state != 0 && world.units[idx].type >= 400 && world.units[idx].type <= 416) {
                                        waveDone = false;
                                        break;
                                }
                        }
                        if (waveDone) {
                                if (!GameTables.arenaMode && currentLevel != 2) flashTimer = 50;
                                // The delay and dialog reset are applied only when no effect is
                                // playing. bossSpawned is set either way.
                                if (!EffectPlayer.isPlaying()) {
                                        busy2 = 14;
                                        dialogTimer = 0;
                                }
                                bossSpawned = 1;
                        }
                }
        }

        private void spawnWave() {
                // The counts are rebuilt from alertLevel on every call. For alertLevel 6: total
                // 14, imageData[1] = 5, imageData[0] = 9, batch 5, secondCount = 5 * 5 / 14 = 1,
                // firstCount 4. The integer division happens after the multiply.
                int total = 6 + 4 * alertLevel / 3;
                int extra = 0;
                imageData[1] = (byte) Math.min(1 + 2 * alertLevel / 3, total);
                imageData[0] = (byte) (total - imageData[1]);
                int batch;
                if ((batch = 4 + alertLevel / 5) > 10) {
                        batch = 10;
                }
                int secondCount = batch * imageData[1] / total;
                int firstCount = batch - secondCount;
                // Whenever a group still has a quota, at least one unit of that group spawns, even
                // when this makes the batch exceed its cap.
                if (secondCount == 0 && imageData[1] > 0) {
                        secondCount = 1;
                }
                if (firstCount == 0 && imageData[0] > 0) {
                        firstCount = 1;
                }
                // One extra unit is added at alertLevel 10, 19, 28 and so on. Level 1 also
                // satisfies the modulo, so it is excluded by the > 1 test.
                if (alertLevel > 1) {
                        extra = (alertLevel - 1) % 9 == 0 ? 1 : 0;
                }
                // The spawned counts are subtracted to leave the remaining quota in imageData. The
                // next call overwrites it from alertLevel.
                imageData[1] -= secondCount;
                imageData[0] -= firstCount;
                // units enter from a random side just outside the screen
                for (int n = 0; n < firstCount; n++) {
                        // Units appear 40 px beyond the left or right edge of the 240-wide view.
                        // Units from the left get direction 1 and units from the right get
                        // direction 3. Y is counter plus up to 80.
                        int side = GameUtil.randomInt(100);
                        // randomInt(cursorStyle) indexes backgroundImage, so cursorStyle must not
                        // exceed its length. flags and digitImageId bound arrowImage and
                        // barImageId in the same way.
                        spawnBullet(-1, backgroundImage[GameUtil.randomInt(cursorStyle)], side < 50 ? world.camera.x - 40 : world.camera.x + 240 + 40, counter + GameUtil.randomInt(80), (short) 0, side < 50 ? 1 : 3);
                }
                for (int n = 0; n < secondCount; n++) {
                        int side = GameUtil.randomInt(100);
                        spawnBullet(-1, arrowImage[GameUtil.randomInt(flags)], side < 50 ? world.camera.x - 40 : world.camera.x + 240 + 40, counter + GameUtil.randomInt(80), (short) 0, side < 50 ? 1 : 3);
                }
                for (int n = 0; n < extra; n++) {
                        int side = GameUtil.randomInt(100);
                        spawnBullet(-1, barImageId[GameUtil.randomInt(digitImageId)], side < 50 ? world.camera.x - 40 : world.camera.x + 240 + 40, counter + GameUtil.randomInt(80), (short) 0, side < 50 ? 1 : 3);
                }
        }

        private void respawnDead() {
                if (cooldown3 > 0) return;

                for (int idx = activeCount - 1; idx >= 0; idx--) {
                        // A set bit 1 in aiMode disables respawning for every unit. Categories 6
                        // and 7 never respawn.
                        if ((aiMode & 0x2) == 0x2) continue;
                        if (world.units[activeIndices[idx]].category == 6 || world.units[activeIndices[idx]].category == 7) {
                                continue;
                        }

                        // Type 274 waits 30 frames dead before respawning. The counter is reset on
                        // each respawn pass.
                        if (world.units[activeIndices[idx]].type == 274 && world.units[activeIndices[idx]].state == 0 && world.units[activeIndices[idx]].frameTimer < 30) {
                                world.units[activeIndices[idx]].frameTimer++;
                        }

                        // dead units respawn at their origin once it is off screen
                        if (((world.units[activeIndices[idx]].cooldown > 0 || world.units[activeIndices[idx]].cooldown == -2)
                                && world.units[activeIndices[idx]].type != 274 || world.units[activeIndices[idx]].type == 274 && world.units[activeIndices[idx]].frameTimer >= 30)
                                && world.units[activeIndices[idx]].state == 0 && world.units[activeIndices[idx]].cooldown2 == 1
                                && (world.units[activeIndices[idx]].lastX < world.camera.x || world.units[activeIndices[idx]].lastX > world.camera.x + 240)) {
                                // A cooldown above 0 counts down only on frames when the dead
                                // unit's origin is off screen. When it reaches 0 the unit respawns
                                // once, and the > 0 test then fails for good. A cooldown of -2 is
                                // never decremented, so the unit respawns every time.
                                if (world.units[activeIndices[idx]].cooldown != -2) {
                                        world.units[activeIndices[idx]].cooldown--;
                                }
                                if (world.units[activeIndices[idx]].type == 274) {
                                        world.units[activeIndices[idx]].frameTimer = 0;
                                }
                                if (world.units[activeIndices[idx]].cooldown == 0 || world.units[activeIndices[idx]].cooldown == -2) {
                                        // A respawn restores full chainTimer and the origin
                                        // position, with a random facing and the unit's default
                                        // state.
                                        world.units[activeIndices[idx]].chainTimer = world.units[activeIndices[idx]].chainLength;
                                        world.units[activeIndices[idx]].posX = world.units[activeIndices[idx]].lastX;
                                        world.units[activeIndices[idx]].posY = world.units[activeIndices[idx]].lastY;
                                        world.units[activeIndices[idx]].direction = GameUtil.randomInt(100) < 50 ? (byte) 3 : (byte) 1;
                                        setUnitAction(activeIndices[idx], world.units[activeIndices[idx]].defaultState);
                                }
                        }
                }
        }

        private void updateChase() {
                if (!aiEnabled || currentLevel == 0) return;

                int target = world.playerIndex;
                if (world.units[world.allyIndex].groupId != -1) {
                        target = world.units[world.allyIndex].groupId;
                }

                // Only enemies within 320 are taken. Because the test is >=, a tie goes to the one
                // checked later, which is the lower index. The retarget test below holds only when
                // alertTimer still equals baseIdle, which is the frame after it was reset at the
                // end of a move or an attack, before the decrement further down.
                int nearest = 320;
                // the ally picks the nearest visible enemy when it has no living target
                if (world.units[world.allyIndex].alertTimer == world.units[world.allyIndex].baseIdle && (world.units[world.allyIndex].groupId == -1
                                || world.units[world.allyIndex].groupId != -1
                                && (world.units[target].state == 0 || world.units[target].state == 10 || world.units[target].state == 6))) {
                        for (int i = activeCount - 1; i >= 0; i--) {
                                currentIdx = activeIndices[i];
                                int[] hb = world.units[currentIdx].getBounds(50);
                                int[] hb2 = {world.camera.x, world.camera.y, 240, 320};
                                if ((world.units[currentIdx].type < 8 || world.units[currentIdx].type >= 272)
                                                && currentIdx != world.playerIndex && world.units[currentIdx].type != 291
                                                && GameUtil.rectOverlap(hb, hb2) != 0 && world.units[currentIdx].state != 0
                                                && world.units[currentIdx].state != 6 && world.units[currentIdx].state != 11 && world.units[currentIdx].state != 10
                                                && world.units[currentIdx].category == 2 && world.units[currentIdx].cooldown2 != 0) {
                                        int dist = MathUtil.distance(world.units[currentIdx].posX, world.units[currentIdx].posY,
                                                        world.units[world.allyIndex].posX, world.units[world.allyIndex].posY);
                                        if (nearest >= dist) {
                                                nearest = dist;
                                                target = currentIdx;
                                                world.units[world.allyIndex].groupId = currentIdx;
                                                if (GameUtil.randomInt(100) < 50) {
                                                        world.units[world.allyIndex].targetX = world.units[target].posX - 60;
                                                        world.units[world.allyIndex].targetY = world.units[target].posY;
                                                } else {
                                                        world.units[world.allyIndex].targetX = world.units[target].posX + 60;
                                                        world.units[world.allyIndex].targetY = world.units[target].posY;
                                                }
                                        }
                                }
                        }
                }

                // Without a target, or when more than 240 from the player, the ally regroups at a
                // random spot within ±30 x and ±40 y of the player.
                if (world.units[world.allyIndex].targetX < 0 || MathUtil.distance(world.units[world.playerIndex].posX, world.units[world.playerIndex].posY,
                                world.units[world.allyIndex].posX, world.units[world.allyIndex].posY) > 240) {
                        world.units[world.allyIndex].targetX = world.units[world.playerIndex].posX + GameUtil.randomRange(-30, 30);
                        world.units[world.allyIndex].targetY = world.units[world.playerIndex].posY + GameUtil.randomRange(-40, 40);
                        if (world.units[world.allyIndex].getFacing() == 0 && world.units[world.allyIndex].posX > world.units[world.playerIndex].posX) {
                                world.units[world.allyIndex].direction = 3;
                        } else if (world.units[world.allyIndex].getFacing() == 1 && world.units[world.allyIndex].posX < world.units[world.playerIndex].posX) {
                                world.units[world.allyIndex].direction = 1;
                        }
                        setUnitAction(world.allyIndex, (byte) 3);
                }

                world.units[world.allyIndex].alertTimer--;
                if (world.units[world.allyIndex].alertTimer < 0) {
                        world.units[world.allyIndex].alertTimer = 0;
                }

                if (world.units[world.allyIndex].state == 3 || world.units[world.allyIndex].state == 2) {
                        if (world.units[world.allyIndex].alertTimer == 0) {
                                if (world.units[world.allyIndex].posX < world.units[world.allyIndex].getBounds(50)[3] / 2) {
                                        setUnitAction(world.allyIndex, (byte) 3);
                                        world.units[world.allyIndex].posX += world.units[world.allyIndex].fallSpeed;
                                } else if (world.units[world.allyIndex].posX > world.tilesWide * world.tileSize + world.units[world.allyIndex].getBounds(50)[3] / 2) {
                                        setUnitAction(world.allyIndex, (byte) 3);
                                        world.units[world.allyIndex].posX -= world.units[world.allyIndex].fallSpeed;
                                } else {
                                        if (world.units[world.allyIndex].getFacing() == 0 && world.units[world.allyIndex].posX > world.units[target].posX) {
                                                world.units[world.allyIndex].direction = 3;
                                        } else if (world.units[world.allyIndex].getFacing() == 1 && world.units[world.allyIndex].posX < world.units[target].posX) {
                                                world.units[world.allyIndex].direction = 1;
                                        }
                                        if (!moveTowards(world.allyIndex, world.units[world.allyIndex].targetX, world.units[world.allyIndex].targetY,
                                                        world.units[world.allyIndex].fallSpeed, true)) {
                                                setUnitAction(world.allyIndex, (byte) 2);
                                                world.units[world.allyIndex].alertTimer = world.units[world.allyIndex].baseIdle;
                                                if (world.units[target].state != 0) {
                                                        if (GameUtil.randomInt(100) < 50) {
                                                                world.units[world.allyIndex].targetX = world.units[target].posX - 60;
                                                                world.units[world.allyIndex].targetY = world.units[target].posY;
                                                        } else {
                                                                world.units[world.allyIndex].targetX = world.units[target].posX + 60;
                                                                world.units[world.allyIndex].targetY = world.units[target].posY;
                                                        }
                                                } else {
                                                        // A dead target is dropped, so the retarget scan can
                                                        // pick a new one.
                                                        world.units[world.allyIndex].groupId = -1;
                                                }
                                        }
                                }
                        }

                        // The target must be within ownerIndex horizontally and no more than 6
                        // above to 3 below the ally's Y. The player is never attacked.
                        if (target != world.playerIndex && Math.abs(world.units[target].posX - world.units[world.allyIndex].posX) <= world.units[world.allyIndex].ownerIndex &&
                                        world.units[target].posY >= world.units[world.allyIndex].posY - 6 && world.units[target].posY < world.units[world.allyIndex].posY + 4
                                        && world.units[world.allyIndex].idleLimit == 0) {
                                world.units[world.allyIndex].alertTimer = world.units[world.allyIndex].baseIdle;

                                if (world.units[world.allyIndex].posX > world.units[target].posX) {
                                        world.units[world.allyIndex].direction = 3;
                                } else if (world.units[world.allyIndex].posX < world.units[target].posX) {
                                        world.units[world.allyIndex].direction = 1;
                                }

                                // stronger attacks unlock with the skill level
                                int roll;
                                // A roll of 0–30 gives action 23. Rolls 31–50 and 51–70 give 24
                                // and 25 only at skillLevels[1] >= 3, and 71–80 gives 26 only at
                                // exactly 5. Every other roll falls back to action 4, so below
                                // skill 3 that is 69% of attacks.
                                if ((roll = GameUtil.randomInt(100)) <= 30) {
                                        setUnitAction(world.allyIndex, (byte) 23);
                                } else if (roll > 30 && roll <= 50 && PlayerData.skillLevels[1] >= 3) {
                                        setUnitAction(world.allyIndex, (byte) 24);
                                        world.units[world.allyIndex].velocity = 15;
                                } else if (roll > 50 && roll <= 70 && PlayerData.skillLevels[1] >= 3) {
                                        world.units[world.allyIndex].velocity = 15;
                                        setUnitAction(world.allyIndex, (byte) 25);
                                } else if (roll > 70 && roll <= 80 && PlayerData.skillLevels[1] == 5) {
                                        world.units[world.allyIndex].frameTimer = 0;
                                        setUnitAction(world.allyIndex, (byte) 26);
                                } else {
                                        setUnitAction(world.allyIndex, (byte) 4);
                                }

                                // After attacking, the ally holds its position. idleLimit 20
                                // blocks the next attack until it is brought back to 0.
                                world.units[world.allyIndex].targetX = world.units[world.allyIndex].posX;
                                world.units[world.allyIndex].targetY = world.units[world.allyIndex].posY;
                                world.units[world.allyIndex].idleLimit = 20;
                        }
                }
        }

}
