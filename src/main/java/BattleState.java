import javax.microedition.lcdui.Graphics;

final class BattleState {
	static int scrollX;
	static int cameraAngleSmooth;
	private static int targetScroll;
	static int cameraAngle;
	private static boolean shakeActive = false;
	private static long shakeStart;
	private static long shakeElapsed;
	private static int shakeDirection;
	private static int cameraMode = 0;
	private static Boxer leftBoxer;
	private static Boxer rightBoxer;
	private static int swayOffset;
	private static int swayDirection;
	private static byte[][][] layerTiles;
	private static Sprite[] layerSprites;
	static byte[][][] tileMaps = new byte[7][][];
	static int tileMapCount;
	private static int[] layerScroll;
	private static int[] layerY;
	private static int[] layerLastScroll;
	private static int[] layerTop;
	private static int[] layerScrollRange;
	private static int[] layerHeight;
	private static int layerCount;
	private static int mainLayerIndex;
	private static int[][] layerItems;
	private static int gaugeGoalIndex;
	private static int getUpState;
	private static int getUpNextState;
	private static long getUpCountTimer;
	private static boolean getUpSucceeded;
	private static int countdownMs;
	private static int getUpGauge;
	private static int peakGauge;
	private static boolean finishing;
	private static int[] gaugeGain = {8, 8, 8};
	private static int[] gaugeDrain = {6, 6, 8};
	private static int[] gaugeGoal = {50, 75, 95};
	private static int finishTimer;
	private static int startAngleFixed;
	private static int[] startAngleSetting = {33, 50, 75};
	private static int savedScroll;
	private static int savedCameraAngle;
	private static int startAngle;
	private static int startOffset;
	private static int letterboxHeight;
	private static boolean playStartBell = true;
	static int fightRound;
	private static int roundDisplayStep;
	static long roundTimeLeft;
	private static int playerKnockdowns;
	private static int opponentKnockdowns;
	private static int playerRoundKnockdowns;
	private static int opponentRoundKnockdowns;
	static Boxer playerBoxer;
	static Boxer opponentBoxer;
	static int activeState = -1;
	static int nextState;
	static int stageId;
	private static boolean introPending = true;
	private static boolean resultShown;
	private static long stateTimer;
	static int gameMode = 0;
	private static boolean roundStartRefill;
	private static boolean introSkipped = false;
	private static boolean fightCompleted = false;
	static boolean fightQuit = false;
	private static int[][] scoreTable = new int[2][5];
	static int playerDodges;
	private static int fightClock;
	static boolean rematchPrompt = false;
	private static boolean koShakeDone;
	private static long opponentCountTimer;
	private static int riseFrameLimit;
	private static int riseDelay;
	private static int[][] getUpChance = {{5, -10, 0}, {35, 0, 0}, {50, 10, 0}};
	private static int ringCentreX = 220;
	private static int bannerX;
	private static int[] warningTimes = {10000, 5000, 4000, 3000, 2000, 1000};
	private static int timeWarningIndex;
	private static boolean[] usedVictoryPoses = new boolean[6];
	private static int gauntletStage;
	private static int[][] gauntletMarkers = {{6, 9, 12, 15, 18, 21, 24, 27, 30, 32, 35, 38},
			{7, 10, 13, 16, 19, 22, 25, 28, 31, 33, 36, 38}, {6, 9, 12, 15, 18, 21, 24, 27, 30, 32, 35, 38}};
	static int distanceA;
	static long timeLimitA = 60000000L;
	static int lapCountA;
	private static int[] handicapPct = {33, 33, 50};
	private static int standbyCounter = 0;
	static int lapCount;
	static int rankA;
	static int rankB;
	private static int[][][] refereeLimits = {{{4, 40}, {14, 60}, {24, 80}, {34, 100}, {38, 120}},
			{{4, 50}, {14, 70}, {24, 90}, {34, 110}, {38, 130}},
			{{4, 60}, {14, 80}, {24, 100}, {34, 120}, {38, 140}}};
	private static int refereeGauge;
	private static int refereeDelta;
	private static boolean refereePopup;
	private static long refereeTimer;
	private static int refereeX;
	private static int refereeY;
	private static int refereeColor;
	private static long endSequenceMs;
	static int bestRank;
	static long timeLimitB = 18000000L;
	static int cycleCount;
	static int cycleLimit;
	private static int awardCount = 0;
	private static int pendingAward = -1;
	private static boolean resultReported;
	private static int frameCounter;
	private static int panelX;
	private static int panelY;

	// Eases the camera towards the fighters and decides which of them is drawn on top.
	private static void updateScroll(Boxer playerFighter, Boxer opponentFighter) {
		// Camera target per cameraMode. Mode 0 follows the player 44 px from the left edge, and
		// mode 1 the opponent 132 px from it. Mode 2 puts their midpoint at the screen centre (88
		// of 176). With playerFighter set, opponentFighter must be set too in modes 1 and 2.
		if(playerFighter != null) {
			switch(cameraMode) {
				case 0:
					targetScroll = playerFighter.stats[3] - 44;
					break;
				case 1:
					targetScroll = opponentFighter.stats[3] - 132;
					break;
				case 2:
					targetScroll = (playerFighter.stats[3] + opponentFighter.stats[3] >> 1) - 88;
					break;
				default:
					break;
			}
		}
		
		// For 250 ms after startShake, scrollX is nudged by the shake value with its sign flipped
		// each frame, so the camera jitters back and forth.
		if(shakeActive) {
			shakeElapsed = System.currentTimeMillis() - shakeStart;
			if(shakeElapsed < 250L) {
				scrollX = scrollX + shakeDirection;
				shakeDirection = -1 * shakeDirection;
			} else {
				shakeActive = false;
			}
		}	
		// swayOffset is shifted 8 and steps 0x80 (half a pixel) per frame, so the target drifts
		// between about -10 px and +20 px (-2560 and 5120). Direction flips only after a bound is
		// passed, so it can go one step beyond it.
		targetScroll += swayOffset >> 8;
		if(swayDirection == 0) {
			swayOffset += 0x80;
		} else  {
			swayOffset -= 0x80;
		}
		
		if(swayOffset > 5120) {
			swayDirection = 1;
		}
		
		if(swayOffset < -2560) {			
			swayDirection = 0;
		}
		
		// Frame time relative to 41 ms, shifted 8 like the other fixed-point values here, then
		// divided by 59.0 (0x3B00). 41 ms gives 0 and 100 ms gives 1.0.
		int frameDiff = (int) GameEngine.frameDelta - 0x29 << 8;
		frameDiff = ByteCodec.fixedDiv(frameDiff, 0x3B00);
		
		// The easing factor is 125 * (1 + frameDiff) / 1000 once divided by 0x3e800. The camera
		// closes 12.5% of the gap per frame at 41 ms and 25% at 100 ms; an 80 px gap at 41 ms
		// moves 10 px.
		int scrollSpeed = ByteCodec.fixedMul(0x00007D00, frameDiff);
		scrollSpeed = 0x00007D00 + scrollSpeed;
		
		// The camera angle eases twice as fast: 25% per frame at 41 ms and 50% at 100 ms.
		int angleSpeed = ByteCodec.fixedMul(0x0000FA00, frameDiff);
		angleSpeed = 0x0000FA00 + angleSpeed;		
		scrollSpeed = ByteCodec.fixedDiv(scrollSpeed, 0x3e800);
		
		int easedScroll = ByteCodec.fixedMul(targetScroll - scrollX << 8, scrollSpeed);		
		scrollX += easedScroll >> 8;
		
		angleSpeed = ByteCodec.fixedDiv(angleSpeed, 0x3e800);
		easedScroll = ByteCodec.fixedMul(cameraAngle - cameraAngleSmooth << 8, angleSpeed);
		
		cameraAngleSmooth += easedScroll >> 8;
		
		// Scroll is clamped to [0, layerScrollRange[mainLayerIndex]], the main layer's pixel width
		// minus the 176 px screen, so the view never runs past either end of the arena.
		if(0 > scrollX) {
			scrollX = 0;
		}
		
		if(scrollX >= layerScrollRange[mainLayerIndex]) {
			scrollX = layerScrollRange[mainLayerIndex];
		}
		
		// Both angles shift by 360 together, keeping their difference, so the smoothed angle does
		// not swing the long way round. A value of exactly 360 is left as it is.
		if(cameraAngle > 360) {
			cameraAngle -= 360;
			cameraAngleSmooth -= 360;
		}
		
		if(cameraAngle < 0) {
			cameraAngle += 360;
			cameraAngleSmooth += 360;
		}
		
		if(playerFighter != null) {
			// Boxer effects are placed in screen coordinates: world x minus scrollX.
			BattleState.leftBoxer.effect.setPosition(playerFighter.stats[3] - scrollX, playerFighter.stats[5]);
		}
		
		if(opponentFighter != null) {
			BattleState.rightBoxer.effect.setPosition(opponentFighter.stats[3] - scrollX, opponentFighter.stats[5]);
		}
		
		// CombatEngine.drawOrder picks the draw order in drawArena. With 0, rightBoxer is drawn first
		// so leftBoxer ends on top; with 1 it is the reverse. Each rule below overwrites the
		// previous one, so later rules take priority. An stats[1] of -1 on either boxer skips the
		// moveGrid lookups.
		if(playerFighter != null && opponentFighter != null) {
			CombatEngine.drawOrder = 0;
			if(leftBoxer.stats[1] == -1 || rightBoxer.stats[1] == -1) {
				CombatEngine.drawOrder = 0;
			} else {
				
				if(GameDataLoader.moveGrid[rightBoxer.stats[1]][0] == 2) {
					CombatEngine.drawOrder = 1;
				}
				
				if(GameDataLoader.moveGrid[leftBoxer.stats[1]][0] == 2 &&  
					(GameDataLoader.moveGrid[leftBoxer.stats[1]][13] == 3
					|| GameDataLoader.moveGrid[leftBoxer.stats[1]][13] == 0)) {
						
					CombatEngine.drawOrder = 1;
				}
				
				if(GameDataLoader.moveGrid[rightBoxer.stats[1]][0] != 2 &&
					GameDataLoader.moveGrid[rightBoxer.stats[1]][19] > 0) {
					
					CombatEngine.drawOrder = 1;
				}
				
				if(GameDataLoader.moveGrid[leftBoxer.stats[1]][0] != 2 && 
					GameDataLoader.moveGrid[leftBoxer.stats[1]][19] > 0) {
					
					CombatEngine.drawOrder = 0;
				}
				
				if(rightBoxer.stats[1] == 63) {
					CombatEngine.drawOrder = 1;
				}
				
				if(GameDataLoader.moveGrid[leftBoxer.stats[1]][0] == 7 
					|| GameDataLoader.moveGrid[leftBoxer.stats[1]][0] == 6) {
					
					CombatEngine.drawOrder = 0;
				}
				
				if(GameDataLoader.moveGrid[rightBoxer.stats[1]][0] == 7 
					|| GameDataLoader.moveGrid[rightBoxer.stats[1]][0] == 6) {
					
					CombatEngine.drawOrder = 1;
				}
			}
		}
		
		updateLayerScroll(scrollX, 0, cameraAngleSmooth);
	}
	
	/**
	 * Ignored while a shake is running; shakePx sets both the amplitude in pixels and the first
	 * direction.
	 */
	static void startShake(int shakePx) {
		if(!shakeActive) {
			shakeStart = System.currentTimeMillis();
			shakeActive= true;
			shakeDirection = shakePx;		
		}
	}

	static void addCameraAngle(int turnDegrees) {
		cameraAngle += turnDegrees;
	}
	
	private static void setCameraAngle(int newAngle) {
		// Java's % keeps the sign, so -30 stays -30; updateScroll wraps it into range on its next
		// call.
		cameraAngleSmooth = cameraAngle = newAngle % 360;
	}
	
	/**
	 * Sets target and position together so the camera jumps instead of easing.
	 */
	private static void setScroll(int newScroll) {
		targetScroll = newScroll;
		scrollX = newScroll;
	}
	
	/**
	 * Draws tile layers 1 and up over a solid band for layer 0, then the footer, bubbles, boxers
	 * and overlays. drawBoxers only decides whether the two boxers are drawn.
	 */
	private static void drawArena(Graphics graphics, boolean drawBoxers) {
		for(int layer = 1; layer < layerCount; layer++) {
			// clipRect intersects with the current clip, so it can only narrow it. The view is 176
			// x 163 from y 42, ending at 205.
			graphics.clipRect(0, 42, 176, 163);
			
			byte[][] tileData = layerTiles[layer];
			Sprite sprite = layerSprites[layer];
			int firstColumn = layerScroll[layer];
			int y = layerY[layer];
			int layerTopY = layerTop[layer];
			
			int vpH = 163;
			int vpW = 176;
			int vpX = 0;
			
			int offX = firstColumn;
			// Tiles are 16 px. A start within 12 columns of the end resets the layer to column 0;
			// 11 columns fill 176 px, plus one for a partial tile.
			firstColumn = offX / 16;
			if(firstColumn > tileData.length - 1 - 12) {
				firstColumn = 0;
				offX = 0;
			}
			int lastColumn = offX + 176;
			lastColumn = lastColumn / 16;
			
			if(lastColumn >= tileData.length) {
				lastColumn = tileData.length - 1;
			}
			// At most 11 rows (0..10), 176 px, which covers the 163 px view.
			int rowLimit = 10;
			if(rowLimit >= tileData[0].length) {
				rowLimit = tileData[0].length - 1;
			}
			
			graphics.getClipX();
			graphics.getClipY();
			graphics.getClipWidth();
			graphics.getClipHeight();
			
			int loopStartX = firstColumn;
			for(int tileRow = 0; tileRow <= rowLimit; tileRow++) {
				for(int column = loopStartX; column <= lastColumn; column++) {
					int currentColumn = column % tileData.length;
					if(currentColumn >= 0) {
						if(tileRow >= 0) {
							byte tileId = tileData[currentColumn][tileRow];
							if(tileId != -1) {
								int tileX = -offX + (column << 4);
								int tileY = -y + layerTopY + 42 + (tileRow << 4);
								// Tile ids are signed bytes, so & 0xFF passes 128..254 on as
								// positive indices. A value of -1 (255) marks an empty cell and is
								// skipped above.
								sprite.drawTile(graphics, tileId & 0xFF, tileX, tileY, 0);
							}
						}
					}
				}
			}
		}
		
		// The fill colour is packed as 0xRRGGBB from bonusRow entries 23, 24 and 25. The band is
		// layerHeight[0] tall and sits on the view bottom at y 205: 32 px covers 173..205.
		int fillColor = (GameDataLoader.bonusRow[23] << 16) + (GameDataLoader.bonusRow[24] << 8) + GameDataLoader.bonusRow[25];		
		graphics.setColor(fillColor);
		int fillHeight = layerHeight[0];
		graphics.fillRect(0, 205 - fillHeight, 176, fillHeight);
		graphics.clipRect(0, 42, 176, 163);
		
		GameEngine.drawFooter(graphics);
		GameEngine.drawDividers(graphics, true);
		
		if(drawBoxers) {
			if(CombatEngine.drawOrder == 0) {
				if(rightBoxer != null) {
					rightBoxer.draw(graphics);
				}
				if(leftBoxer != null) {
					leftBoxer.draw(graphics);
				} 
			} else {
				if(leftBoxer != null) {
					leftBoxer.draw(graphics);
				} 
				if(rightBoxer != null) {
					rightBoxer.draw(graphics);
				}
			}
		}
		
		// The result banner shows after 1.8 s, or at once in modes 5 and 6. Mode 6 judges by the
		// player's remaining stats[14], other modes by playerLeading().
		if(activeState == 70) {
			
			if(System.currentTimeMillis() > stateTimer + 1800L || gameMode == 5 || gameMode == 6) {
				int frame, textId;
				if(gameMode != 6 && playerLeading() || gameMode == 6 && playerBoxer.stats[14] > 0) {
					frame = 46;
					textId = 42;
				} else {
					frame = 47;
					textId = 43;
				}

				int bannerTextX = ByteCodec.anchorX(97, frame, 0);
				int bannerTextY = ByteCodec.anchorY(97, frame, 0);
				GameEngine.sprites[97].draw(graphics, frame, bannerX, 0, 0);
				GameEngine.uiSprites[0].setPalette(0);
				ByteCodec.drawText(graphics, GameEngine.uiSprites, null, 9, textId, 0, bannerTextX + bannerX, bannerTextY, 8);
			}
		}
		
		if(activeState != 61) {
			GameEngine.drawOverlays(graphics);
			GameEngine.drawBubbles(graphics);
		}		
	}
	
	/**
	 * Builds the layer arrays from tileMaps for each of the six layers whose stageRow entry is
	 * above -1. Layer 0 is the main layer that the camera scroll is clamped to.
	 */
	static void loadLayers() {
		int count = 0;
		for(int i = 0; i < 6; i++) {
			if(GameDataLoader.stageRow[i + 0] > -1) {
				count++;
			} 
		}
		
		layerTiles = new byte[count][][];
		layerSprites = new Sprite[count];
		layerScroll = new int[count];
		layerY = new int[count];
		layerLastScroll = new int[count];
		layerTop = new int[count];
		layerScrollRange = new int[count];
		layerHeight = new int[count];
		// 30 item slots per layer, with -1 meaning empty.
		layerItems = new int[count][30];
		for(int layerIndex = 0; layerIndex < count; layerIndex++) {
			for(int itemIndex = 0; itemIndex < 30; itemIndex++) {
				layerItems[layerIndex][itemIndex] = -1;
			}
		}
		
		for(int layerNo = 0; layerNo < 6; layerNo++) {
			if(GameDataLoader.stageRow[layerNo + 0] > -1) {
				byte[][] tileData = tileMaps[layerCount];
				// Layer i uses sprite 58 + i; endFight releases the same slots.
				Sprite sprite = GameEngine.sprites[layerNo + 58];
				boolean main = layerNo == 0;
				int layerSlot = layerCount;
				int width = tileData.length << 4;
				// The main layer counts as 32 px tall whatever its row count. layerScrollRange
				// holds the scroll range: 40 columns give 640 - 176 = 464.
				int height = main ? 32 : tileData[0].length << 4;
				layerScrollRange[layerSlot] = width - 176;
				layerHeight[layerSlot] = height;
				mainLayerIndex = main ? layerSlot : mainLayerIndex;
				layerTiles[layerSlot] = tileData;
				layerSprites[layerSlot] = sprite;
				// Layers stack upward. Layer 0's top is 163 minus its height, which puts its
				// bottom on the view bottom, and each next layer sits directly above the previous
				// one.
				layerTop[layerSlot] = layerSlot > 0 ? layerTop[layerSlot -1] - height : 163 - height;
				layerLastScroll[layerSlot] = -1;
				layerCount++;
			}
		}
		
		// The tile data now lives in layerTiles, so only the tileMaps slots are cleared, and
		// tileMapCount goes back to 0.
		for(int k = 0; k < layerCount; k++) {
			tileMaps[k] = null;
		}
		tileMapCount = 0;
		System.gc();		
	}
	
	static void updateLayerScroll(int scrollX, int y, int angle) {
		for(int layer = 0; layer < layerCount; layer++) {
			// Parallax ratio of the main scroll range to this layer's. A layer exactly 176 px wide
			// has a range of 0, which becomes the divisor.
			int parallax = ByteCodec.fixedDiv(layerScrollRange[mainLayerIndex], layerScrollRange[layer]);
			layerScroll[layer] = 0;
			if(layer > 0) {
				// Layers other than 0 also turn with the angle, so 360 degrees moves one full
				// layer width. 90 degrees on a 640 px layer is 160 px.
				layerScroll[layer] -= (layerScrollRange[layer] + 176) * angle / 360;
			}
			layerScroll[layer] += ByteCodec.fixedMul(parallax, scrollX << 8) >> 8;
			layerY[layer] = y;
			// Wraps into [0, full width]: -100 on a 640 px layer becomes 540. An exact multiple
			// gives the full width itself, which the strict > below keeps.
			if(layerScroll[layer] < 0) {
				layerScroll[layer] = layerScrollRange[layer] + 176 + layerScroll[layer] % (layerScrollRange[layer] + 176);
			}
			
			if(layerScroll[layer] > layerScrollRange[layer] + 176) {
				layerScroll[layer] = layerScroll[layer] % (layerScrollRange[layer] + 176);
			}
			
			if(layer > 0 && layerLastScroll[layer] != layerScroll[layer]) {
				layerLastScroll[layer] = layerScroll[layer];
			}
		}
	}
	
	static void clearScreen() {		
		GameEngine.screenGraphics.setColor(0);
		GameEngine.screenGraphics.setClip(0, 0, 176, 220);
		GameEngine.screenGraphics.fillRect(0, 0, 176, 220);
	}
	
	static void clipFull() {
		GameEngine.screenGraphics.setClip(0, 0, 176, 220);
	}
	
	// Converts row-major tile data into a [column][row] grid.
	static byte[][] unpackTiles(byte[] tiles, byte[] sizeArray) {
		// Dimensions are signed bytes, so each must be 0..127; a larger one turns negative and
		// array creation throws NegativeArraySizeException. tiles must hold cols * rows entries:
		// with 3 columns, column 2 of row 1 is tiles[5].
		byte cols = sizeArray[0];
		byte rows = sizeArray[1];
		byte[][] grid = new byte[cols][rows];
		
		int i = 0;		
		while(i < cols) {
			for(int j = 0; j < rows; j++) {
				grid[i][j] = tiles[i + j * cols];
			}
			i++;
		}
		
		return grid;
	}

	static void doNothing(int first, int second) {
	}
	
	/**
	 * Runs the state-61 recovery mini-game. A change of getUpNextState runs its entry actions once,
	 * then getUpState gets its per-frame work. runStateMachine reads getUpState 99 as the end
	 * and getUpSucceeded as success.
	 */
	public static void updateGetUp() {
		GameEngine.stopSlowDown();
		if(getUpNextState != getUpState) {
			switch(getUpNextState) {
				case 0:
					getUpGauge = 0;
					peakGauge = 0;
					finishing = false;
					finishTimer = 500;
					
					GameEngine.effects[1].setPosition(playerBoxer.effect.x >> 8, playerBoxer.effect.y >> 8);
					if(gameMode != 2)
						GameEngine.effects[1].setAnim(GameDataLoader.moveGrid[playerBoxer.stats[1]][30]);
					else 
						GameEngine.effects[1].setAnim(GameDataLoader.moveGrid[42][30]);

					GameEngine.effects[66].setPosition(ByteCodec.anchorX(102, 27, 1), ByteCodec.anchorY(102, 27, 1));
					GameEngine.effects[66].setAnim(2, -1);
					// The countdown starts at 10000 and decayTimer(..., 2) takes off half of each
					// frame's time, so it runs out after about 20 s of play.
					getUpCountTimer = 10000L;
					break;
				default:
					break;
				case 1:
					countdownMs = 1000;
					GameEngine.startFadeToBlack(1000, 0, 35, 176, 170);
					break;
				case 2:					
					GameEngine.stopFade();
					countdownMs = 1000;
					int randomSign = ByteCodec.randomInt() % 2 == 0 ? 1: -1;
					// Random sign times startAngleSetting[difficulty], shifted 8. Difficulty 1
					// gives ±12800, and startOffset and startAngle become ±25.
					startAngleFixed = randomSign * startAngleSetting[GameEngine.difficulty] << 8;
					letterboxHeight = ByteCodec.offsetY(90 + ByteCodec.offsetY(startAngleFixed >>8 >>3));
					
					startOffset = startAngle = (startAngleFixed >>8) >>1;
					setScroll(300);
					setCameraAngle(startAngle);
					GameEngine.effects[60].setAnim(0, -1);
					GameEngine.effects[60].setPosition(ByteCodec.anchorX(102, 28, 1), ByteCodec.anchorY(102, 28, 1));
					break;
					
				case 99:					
					ByteCodec.stopSounds();
					break;
			}
			getUpState = getUpNextState;
		}
		
		switch(getUpState) {
			case 0:
				GameEngine.effects[66].update(GameEngine.frameDelta);
				
				// Each frame with a key in mask 0x4020 held adds gaugeGain[difficulty], shifted 8.
				// peakGauge only rises while the gauge is fed.
				if((GameEngine.keysPressed & 0x4020) != 0) {
					getUpGauge += gaugeGain[GameEngine.difficulty] << 8;
					if(getUpGauge > peakGauge) {
						peakGauge = getUpGauge;
					}
				}
				// Drain is per second, scaled by frame time. Difficulty 2 at 50 ms removes 8 * 50
				// << 8 / 1000 = 102, about 0.4 of a unit.
				int drainRate = gaugeDrain[GameEngine.difficulty] * (int) GameEngine.frameDelta << 8;
				drainRate /= 1000;
				getUpGauge -= drainRate;

				if(getUpGauge < 0) {
					getUpGauge = 0;
				}
				// 25600 is 100 units shifted 8; reaching it also pins peakGauge there.
				if(getUpGauge > 25600) {
					getUpGauge = 25600;
					peakGauge = 25600;
				}

				// The meter shows the peak reached, not the current value.
				GameEngine.effects[1].showAtPercent(peakGauge >> 8, true);

				// On a timeout without reaching the goal, the player's stats[14] is set to 0 and
				// the game ends at 99 with getUpSucceeded false. runStateMachine takes that as a
				// failed attempt.
				if (getUpCountTimer < 0L && !getUpSucceeded) {
					getUpSucceeded = false;
					playerBoxer.stats[14] = 0;
					CombatEngine.startCollapse(playerBoxer);
					getUpNextState = 99;
				} else {
					if (finishing && (finishTimer -= GameEngine.frameDelta) <= 0) {
						getUpNextState = 99;
					}
					// Reaching gaugeGoal[gaugeGoalIndex] (50, 75 or 95 units by attempt) marks
					// success; 99 follows once finishTimer's 500 ms have run.
					if (!finishing && getUpGauge >= gaugeGoal[gaugeGoalIndex] << 8) {
						finishing = true;
						getUpSucceeded = true;
						CombatEngine.queueEntry(playerBoxer, 0);
						GameEngine.effects[66].setAnim(3, 0);
						ByteCodec.stopSounds();
					}
				}
				opponentBoxer.update();
				getUpCountTimer = decayTimer(getUpCountTimer, 2);
				break;
			case 1:
				countdownMs -= GameEngine.frameDelta;
				if(countdownMs < 0) {
					getUpNextState = 2;
				}
				getUpCountTimer = decayTimer(getUpCountTimer, 2);
				break;
			case 2:
				countdownMs -= GameEngine.frameDelta;
				// letterboxHeight moves from 110 to 90 over the 1000 ms countdown: 500 ms left
				// gives 100. The clamp holds it at 90 once the countdown goes negative.
				letterboxHeight = 110 + -20 * (1000 - countdownMs) / 1000;
				if(letterboxHeight < 90) letterboxHeight = 90;
				if(countdownMs < 0) {
					GameEngine.stopFade();
					getUpNextState = 10;
				}
				
				// The camera is held at 300 and at the entry angle on every frame of this state.
				setScroll(300);
				setCameraAngle(startAngle);
				updateLayerScroll(scrollX, 0, cameraAngle);
				getUpCountTimer = decayTimer(getUpCountTimer, 2);
				break;
			case 10:
				getUpCountTimer = decayTimer(getUpCountTimer, 2);
				break;
			default:
				break;
		}
	}
	
	public static void drawGetUp(Graphics graphics) {
		switch(getUpState) {

			case 0: {
				drawArena(graphics, false);
				opponentBoxer.draw(graphics);
				GameEngine.effects[1].draw(graphics);

				// The meter is 120 px tall for 100 units: 50 units gives 60 px. The clip shows
				// only that much of the full bar, growing upward from the anchor.
				int meterHeight = (getUpGauge >> 8) * 120 / 100;
				GameEngine.sprites[102].drawAnim(11, ByteCodec.anchorX(102, 27, 0), ByteCodec.anchorY(102, 27, 0), 0);
				graphics.setClip(ByteCodec.anchorX(102, 27, 0), ByteCodec.anchorY(102, 27, 0) - meterHeight, 8, meterHeight + 1);
				GameEngine.sprites[102].drawAnim(13, ByteCodec.anchorX(102, 27, 0), ByteCodec.anchorY(102, 27, 0), 0);
				graphics.setClip(0, 0, 176, 220);
			
				// The goal marker uses the same scale: a goal of 75 sits 90 px up.
				int goalHeight = gaugeGoal[gaugeGoalIndex] * 120 / 100;
				GameEngine.sprites[102].drawAnim(14, ByteCodec.anchorX(102, 27, 0), ByteCodec.anchorY(102, 27, 0) - goalHeight, 0);
			
				GameEngine.sprites[102].drawAnim(10, ByteCodec.anchorX(102, 27, 0), ByteCodec.anchorY(102, 27, 0), 0);
				GameEngine.sprites[102].drawAnim(12, ByteCodec.anchorX(102, 27, 0), ByteCodec.anchorY(102, 27, 0) - meterHeight, 0);
				GameEngine.sprites[102].drawAnim(15, ByteCodec.anchorX(102, 27, 0), ByteCodec.anchorY(102, 27, 0) - meterHeight, 0);
				GameEngine.effects[66].draw(graphics);
			}
			break;
			case 1: {
				drawArena(graphics, false);
				GameEngine.effects[1].draw(graphics);
				break;
			}
			case 2: {
				drawArena(graphics, false);

				// Shows the fraction of the current second as 1..100. A getUpCountTimer of 7350
				// gives 100 - 35 = 65.
				int dialPercent = 100 - ((int) getUpCountTimer - ((int) getUpCountTimer / 1000) * 1000) / 10;
				GameEngine.effects[60].showAtPercent(dialPercent, true);
				GameEngine.effects[60].draw(graphics);

				graphics.setColor(0);

				int top = ByteCodec.offsetY(letterboxHeight);
				graphics.fillRect(0, 0, 176, top);

				int bottom = ByteCodec.offsetY(220 - letterboxHeight);
				graphics.fillRect(0, bottom, 176, ByteCodec.offsetY(letterboxHeight));
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Subtracts frameDelta / step and returns the result, which callers must store. Integer
	 * division drops the remainder, so step 2 with a 33 ms frame takes off 16.
	 */
	private static long decayTimer(long timer, int step) {		
		long frameMs = GameEngine.frameDelta;
		long decayed = timer -= frameMs / step;
		return decayed;
	}

	/**
	 * Shows 10 minus the whole seconds left: 7500 shows 3, so the figure climbs as the timer
	 * falls.
	 */
	private static void drawCountdown(Graphics graphics, long timerMs) {
		GameEngine.uiSprites[0].setPalette(0);
		GameEngine.uiSprites[0].drawString(graphics, "" + (10 - (int) timerMs / 1000), 88, 61, 3);
	}
	
	/**
	 * Starts a new match. gameMode 8 enters at state 10 and all others at 20. leftBoxer and
	 * rightBoxer are the aliases that updateScroll and drawArena use for draw order.
	 */
	static void resetRound() {
		activeState = -1;
		switch(BattleState.gameMode) {
			case 8: {
				BattleState.nextState = 10;
				break;
			}
			default: {
				BattleState.nextState = 20;
				break;
			}
		}
		BattleState.fightRound = 0;
		roundDisplayStep = 0;
		playerRoundKnockdowns = playerKnockdowns = 0;
		opponentRoundKnockdowns = opponentKnockdowns = 0;
		resultReported = fightCompleted = false;
		GameEngine.nextState = -1;
		GameEngine.stopSlowDown();
		leftBoxer = playerBoxer;
		rightBoxer = opponentBoxer;		
		CombatEngine.initHitWindows(playerBoxer);
	}
	
	static void requestState(int state) {
		nextState = state;
	}
	
	/**
	 * Called once per frame. A change of nextState runs that state's entry actions once, and then
	 * the per-frame handler of activeState runs in the same call.
	 */
	static void runStateMachine() {
		GameEngine.updateTimers();
		int scratch;
		// A pending instantWin or instantLose ends the fight early, but only once it is under
		// way (state 40 and later) and not in the listed result or follow-up states.
		// instantWin sets the opponent's stats[14] to 0 and instantLose the player's.
		if((GameEngine.instantWin || GameEngine.instantLose) && activeState >= 40 && nextState != 999 && activeState != 70 && activeState != 80 && activeState != 81 && activeState != 100 && activeState != 101 && activeState != 90 && activeState != 91)
		{
			if(BattleState.gameMode != 4 && BattleState.gameMode != 5 || BattleState.gameMode == 4 && BattleState.gauntletStage == BattleState.gauntletMarkers[0].length-1 || BattleState.gameMode == 6 && 0 == BattleState.refereeLimits[0].length) {
				BattleState.fightCompleted = true;
			}
			if(GameEngine.instantWin) {
				BattleState.opponentBoxer.stats[14] = 0;
			} else if(GameEngine.instantLose)
			{
				BattleState.playerBoxer.stats[14] = 0;
			}
			// Modes 4 and 5 do not jump to the results screen here.
			if(BattleState.gameMode != 4 && BattleState.gameMode != 5) {
				nextState = 70;
			}
		}
		
		if(nextState != BattleState.activeState) {
			switch(nextState) {
				case 20: 
					setupRoundStart();
					break;
					
				case 30: 
					prepareWalkIn();
					break;
					
				case 31: 
					beginGloveTouch();
					break;
					
				case 32: 
					beginBackOff();
					break;
					
				case 33: {
					cameraMode = 2;
					if(gameMode != 4 && gameMode != 5 && gameMode != 6) {
						GameEngine.effects[54].setAnim(0 + fightRound, 0);
					}

					playerBoxer.effect.setAnim(0, 0);
					opponentBoxer.effect.setAnim(0, 0);
					if(fightRound > 0 || introSkipped) {

						introSkipped = false;
						playerBoxer.stats[3] = ringCentreX - playerBoxer.stats[19] * playerBoxer.stats[29];
						opponentBoxer.stats[3] = ringCentreX - opponentBoxer.stats[19] * opponentBoxer.stats[29];

						GameEngine.stopFade();
						GameEngine.startFadeFromBlack(300);
						setScroll((playerBoxer.stats[3] + opponentBoxer.stats[3] >> 1) - 88);
						setCameraAngle(0);
						stateTimer = 2000L;
					}
				break;
				}
				case 40: 
					startFighting();
					playStartBell = true;
					break;
					
				case 50: 
					prepareRoundOver();
					break;
					
				case 51: 
					prepareResultPose();
					break;
					
				case 60: 
					startKnockdown();
					break;
					
				case 61: {
					// In gameMode 2 the whole fight setup runs in order at once, so the recovery
					// mini-game starts from a normal fight state.
					if(BattleState.gameMode == 2) {
						BattleState.setupRoundStart();
						BattleState.prepareWalkIn();
						BattleState.beginGloveTouch();
						BattleState.beginBackOff();
						BattleState.startFighting();
						BattleState.prepareRoundOver();
						BattleState.prepareResultPose();
						BattleState.startKnockdown();
						BattleState.updateScroll(playerBoxer, opponentBoxer);
						BattleState.playerBoxer.effect.setAnim(49, 0);
					}
					
					stateTimer = System.currentTimeMillis();					
					// Post-increment: gaugeGoalIndex takes the count before this attempt, so the
					// first try needs gaugeGoal[0] = 50 units and the third needs 95.
					scratch = playerKnockdowns ++;
					getUpSucceeded = false;
					savedScroll = scrollX;
					savedCameraAngle = cameraAngleSmooth;
					gaugeGoalIndex = scratch;
					// A getUpState of -1 never equals getUpNextState 0, so updateGetUp runs the
					// state-0 entry actions again even though an earlier attempt already passed
					// through 0.
					getUpState = -1;
					getUpNextState = 0;
					playerRoundKnockdowns++;					
					break;
				}
					
				case 62: {
					short anim = GameDataLoader.moveGrid[opponentBoxer.stats[1]][30];
					opponentBoxer.effect.setAnim(anim, 0);
					stateTimer = 0L;
					opponentCountTimer = 10000L;
					// riseFrameLimit is a random frame of the recovery animation. riseDelay is a
					// remainder of half of opponentCountTimer, below 5000 ms.
					riseFrameLimit = ByteCodec.randomInt() % opponentBoxer.effect.sprite.stepCount(anim);
					riseDelay = ByteCodec.randomInt() % (int) (opponentCountTimer / 2L);
					break;
				}
					
				case 63: 
					opponentBoxer.effect.setAnim(GameDataLoader.moveGrid[opponentBoxer.stats[1]][30], 0);
					stateTimer = 0L;					
					if(gameMode == 3) {
						opponentBoxer.stats[14] = GameDataLoader.boxerGrid[opponentBoxer.stats[9]][26];
						opponentBoxer.stats[12] = GameDataLoader.boxerGrid[opponentBoxer.stats[9]][26];
						opponentBoxer.stats[15] = GameDataLoader.boxerGrid[opponentBoxer.stats[9]][27];
						opponentBoxer.stats[13] = GameDataLoader.boxerGrid[opponentBoxer.stats[9]][27];
					}
					opponentCountTimer = 10000L;
					riseDelay = ByteCodec.randomInt() % (int) (opponentCountTimer / 3L);
					riseFrameLimit = opponentBoxer.effect.sprite.stepCount(opponentBoxer.effect.anim);
					break;
					
				case 64: 
					stateTimer = System.currentTimeMillis();
					koShakeDone = false;
					GameEngine.stopFade();
					recordRound(BattleState.fightRound);
					// Integer percentages of stats[14] against stats[10]: 37 of 80 gives 46.
					// stats[10] must be non-zero for both boxers. The camera follows the opponent
					// only when the player is strictly ahead.
					if(playerBoxer.stats[14]*100 / playerBoxer.stats[10] 
						> opponentBoxer.stats[14]*100 / opponentBoxer.stats[10]) {
						
						cameraMode = 1;
					} else {
						cameraMode = 0;
					}
					GameEngine.effects[54].setPosition(88, 81);
					GameEngine.effects[54].setAnim(6, 0);
					break;
					
				case 70: {
					resultReported = false;
					playerBoxer.stats[3] = ringCentreX - playerBoxer.stats[19] * playerBoxer.stats[29];
					opponentBoxer.stats[3] = ringCentreX - opponentBoxer.stats[19] * opponentBoxer.stats[29];
					GameEngine.stopFade();
					GameEngine.startFadeFromBlack(300);
					setScroll((playerBoxer.stats[3] + opponentBoxer.stats[3] >> 1) - 88);
					setCameraAngle(0);
					stateTimer = System.currentTimeMillis();
					panelX = -80;
					panelY = 110;
					fightCompleted = true;
					playerBoxer.effect.setAnim(0);
					opponentBoxer.effect.setAnim(0);

					// instantWin awards the player 10 per round and 40 in total; instantLose
					// gives the same to the opponent. stats[18] follows the same split.
					updateScroll(playerBoxer, opponentBoxer);
					if(GameEngine.instantWin || GameEngine.instantLose) {
						for(scratch = 0; scratch < 4; scratch++) {
							scoreTable[0][scratch] = GameEngine.instantWin ? 10 : 0;
							scoreTable[1][scratch] = GameEngine.instantWin ? 0: 10;
						}
						scoreTable[0][4] = GameEngine.instantWin ? 40 : 0;
						scoreTable[1][4] = GameEngine.instantWin ? 0: 40;
						playerBoxer.stats[18] = GameEngine.instantWin ? 100 : 0;
						opponentBoxer.stats[18] = GameEngine.instantWin ? 0: 100;
					} else {
						// Negative round scores (-1 marks an emptied gauge) are left out of the
						// totals. The totals in column 4 are cleared only at round 0 in
						// setupRoundStart.
						for(scratch = 0; scratch < 4; scratch++) {
							if(scoreTable[0][scratch] >= 0) {
								scoreTable[0][4] += scoreTable[0][scratch];
							}
							if(scoreTable[1][scratch]>= 0) {
								scoreTable[1][4] += scoreTable[1][scratch];
							}
						}
						
						// A tie costs the opponent one point in round 0 and in the total, so the
						// totals never end equal.
						if(scoreTable[0][4] == scoreTable[1][4]) {
							scoreTable[1][0]--;
							scoreTable[1][4]--;
						}
					}

					// bannerX starts at -220 and eases a third of the way to 0 each frame (-220,
					// -147, ...). Input is accepted only once -bannerX / 3 is 0, within 2 px of 0.
					bannerX = -ringCentreX;
					// Awards stand only when the player leads in modes 0 or 1; award 1 unlocks
					// DialogBox.unlocked[2][1].
					if(!playerLeading() || gameMode != 1 && gameMode != 0) {
						pendingAward  = -1;
					} else {
						switch(pendingAward) {
							case 1:
								DialogBox.unlocked[2][1] = true;
								break;
							default:
								break;
						}
					}
					rematchPrompt = false;
					break;
				}
					
				case 999: 
					endFight();
					break;

				default:
					break;
			}
			activeState = nextState;
			MenuNav.dirtyStatic = true;
		}
		
		switch(BattleState.activeState) {
			
			case 20: {
				// Key 0x8000 skips the intro. Round 0 goes to the walk-in (30), later rounds
				// straight to 33.
				if(GameEngine.isKeyDown(0x00008000)) {
					ByteCodec.stopSounds();
					nextState = fightRound == 0 ? 30 : 33;
					introSkipped = true;
				}
				stateTimer -= GameEngine.frameDelta;
				updateScroll(null, null);
				
				// Uses the same easing factor as updateScroll. frameRatio is frame time over 41 ms,
				// shifted 8, so 256 at 41 ms. Effect 57 eases in from -176 towards 0, and
				// cameraAngle loses frameDelta / 41 whole degrees.
				scratch = ((int) GameEngine.frameDelta) - 0x29 << 8;
				scratch = ByteCodec.fixedDiv(scratch, 0x3b00);				
				scratch = 0x7D00 + ByteCodec.fixedMul(0x00007D00, scratch);
				int frameRatio = ByteCodec.fixedDiv((int) GameEngine.frameDelta << 8, 0x2900);
				
				if(GameEngine.effects[57].x < 0) {
					GameEngine.effects[57].x += ByteCodec.fixedMul(-GameEngine.effects[57].x << 8, ByteCodec.fixedDiv(scratch, 0x3e800)) >> 8;
					if(GameEngine.effects[57].x > 0) {
						GameEngine.effects[57].x = 0;
					} 
				} 				
				GameEngine.effects[57].x += frameRatio >> 1;
				cameraAngle -= frameRatio >> 8;
				
				// Flashes once, 300 ms before the intro ends; fading keeps it from
				// restarting.
				if(stateTimer < 300L && !GameEngine.fading) {
					GameEngine.fadeToBlack(300);
				}
				
				if(stateTimer <= 0L) {
					nextState = fightRound == 0 ? 30 : 33;
				}
				rechargeBoxers();
				break;
			} // case 20
			
			case 30 : {
				if(gameMode != 4 && gameMode != 5 && gameMode != 6) {
					GameEngine.effects[54].update(GameEngine.frameDelta);	
				}
					
				// The boxers close at frameDelta / 10 px each per frame (100 px/s) until the gap is
				// under 1.5 stats[29]: 60 px when stats[29] is 40.
				playerBoxer.stats[3] += (int) (GameEngine.frameDelta / 10L);
				opponentBoxer.stats[3] -= (int) (GameEngine.frameDelta / 10L);
				
				playerBoxer.effect.update(GameEngine.frameDelta);
				opponentBoxer.effect.update(GameEngine.frameDelta);				
				updateScroll(playerBoxer, opponentBoxer);

				if(opponentBoxer.stats[3] - playerBoxer.stats[3] < playerBoxer.stats[29] + (playerBoxer.stats[29] >> 1)) {
					nextState = 31;
				}
				break;				
			} // case 30

			case 31 : {
				if(gameMode != 4 && gameMode != 5 && gameMode != 6) {
					GameEngine.effects[54].update(GameEngine.frameDelta);
				}					
				playerBoxer.effect.update(GameEngine.frameDelta);
				opponentBoxer.effect.update(GameEngine.frameDelta);
				
				if(playerBoxer.effect.isDone()) {
					nextState = 32;
				}				
				break;
			} // case 31
			
			case 32 : {
				if(gameMode != 4 && gameMode != 5 && gameMode != 6) {
					GameEngine.effects[54].update(GameEngine.frameDelta);
				}
				
				// The boxers back off at frameDelta / 8 px until the player reaches its start
				// position; the opponent mirrors it without a check of its own.
				if(playerBoxer.stats[3] > ringCentreX - playerBoxer.stats[19] * playerBoxer.stats[29]) {
					playerBoxer.stats[3] -= (int) (GameEngine.frameDelta >> 3);
					opponentBoxer.stats[3] += (int) (GameEngine.frameDelta >> 3);
				} else if(playerBoxer.effect.anim != 0) {
					playerBoxer.effect.setAnim(0);
					opponentBoxer.effect.setAnim(0);
				}
				
				playerBoxer.effect.update(GameEngine.frameDelta);
				opponentBoxer.effect.update(GameEngine.frameDelta);
				updateScroll(playerBoxer, opponentBoxer);
				
				// Outside modes 4-6, the round banner (effect 54) must also have finished.
				if (gameMode != 4 && gameMode != 5 && gameMode != 6) {
					if (playerBoxer.stats[3] <= ringCentreX - playerBoxer.stats[19] * playerBoxer.stats[29] && GameEngine.effects[54].isDone()) {
						nextState = 40;
					}
				} else {
					if (playerBoxer.stats[3] <= ringCentreX - playerBoxer.stats[19] * playerBoxer.stats[29]) {
						nextState = 40;
					}
				}
				break;
			} // case 32
			
			case 33 : {
				stateTimer = stateTimer - GameEngine.frameDelta;
				if(gameMode != 4 && gameMode != 5 && gameMode != 6) {
					GameEngine.effects[54].update(GameEngine.frameDelta);	
				}					
				playerBoxer.effect.update(GameEngine.frameDelta);
				opponentBoxer.effect.update(GameEngine.frameDelta);
				
				updateScroll(playerBoxer, opponentBoxer);
				if(stateTimer <= 0L) {
					nextState = 40;
				}
				break;
			} // case 33
			
			case 40 : {
				// stateTimer counts up here. For the first 3.5 s, bannerX eases a third of the way
				// to 176 per frame: from 476 it goes to 376, then 310.
				if(stateTimer < 3500L) {
					bannerX += (176 - bannerX)/3;
					stateTimer += GameEngine.frameDelta;  
				}
				
				updateScroll(playerBoxer, opponentBoxer);

				fightClock += (int) GameEngine.frameDelta;
				// Time runs down in every mode but 3 and 4; mode 4 counts up.
				if(gameMode != 3 && gameMode != 4) {
					roundTimeLeft = roundTimeLeft - GameEngine.frameDelta;
				}
				if(gameMode == 4) {
					roundTimeLeft = roundTimeLeft + GameEngine.frameDelta;
				}

				// One beep each time the time left, less 1 s, falls under the next of 10, 5, 4, 3,
				// 2 and 1 s. Modes 4-6 stay silent.
				if (timeWarningIndex < warningTimes.length &&
					warningTimes[timeWarningIndex] > roundTimeLeft - 1000 && gameMode != 4 && gameMode != 5 && gameMode != 6) {
					timeWarningIndex++;
					ByteCodec.playSound(10);
				}
				
				// Plays on every frame while time is negative.
				if(roundTimeLeft < 0L) {
					ByteCodec.playSound(9);
				}
				
				if (playerBoxer.stats[1] == 62 || playerBoxer.stats[1] == 63) {
					GameEngine.effects[76].update(GameEngine.frameDelta);
				}
				
				if(refereeTimer >= 0L) {
					refereeTimer -= GameEngine.frameDelta;
					// The referee figure rises by refereeTimer / 128 px per frame: 7 px at 1000
					// ms, slowing towards 0.
					refereeY  = (int) (refereeY - (refereeTimer >> 7));
				}
				
				// addPenalty sets refereePopup; here it becomes a 1 s pop-up at (88, 100).
				if(gameMode == 6) {
					if (refereePopup) {
						refereePopup = false;
						refereeTimer = 1000L;
						refereeX = 88;
						refereeY = 100;
					}					
				}
				
				if(playerBoxer != null) {
					playerBoxer.update();
					// Three or more on stats[35] ends the fight at once; the round is recorded
					// before leaving for the results.
					if(playerBoxer.stats[35] >= 3) {
						recordRound(fightRound);
						nextState = 70;
					}
				}
				
				if(opponentBoxer != null) {
					opponentBoxer.update();
					if(opponentBoxer.stats[35] >= 3) {
						recordRound(fightRound);
						nextState = 70;
					}
				}
				
				// Either gauge running empty sends both boxers into mode 1 and on to state 60.
				// Being later, this overrides a move to 70 set above in the same frame.
				if(opponentBoxer != null && (CombatEngine.isHpEmpty(opponentBoxer) || CombatEngine.isHpEmpty(playerBoxer))) {
					CombatEngine.setMode(playerBoxer, 1);
					CombatEngine.setMode(opponentBoxer, 1);
					stateTimer = System.currentTimeMillis();
					nextState = 60;
				}
				
				// When time is up, boxers closer than two stats[29] are first pushed apart in 50;
				// otherwise they go straight to 51. This check comes last, so it overrides any
				// nextState set above.
				if(roundTimeLeft <= 0L && gameMode != 6 && gameMode != 5) {
					resultShown = false;
					stateTimer = System.currentTimeMillis();
					if(opponentBoxer.stats[3] - playerBoxer.stats[3] < playerBoxer.stats[29] << 1) {
						nextState = 50;
					} else {
						nextState = 51;
					}
				} else if(gameMode == 6) {
					// Mode 6 ends once refereeGauge reaches refereeLimits[0][0][1] (40). A 600 ms
					// sequence follows: a flash for the first 300 ms, a fade-out for the rest,
					// then the results. An endSequenceMs of 0 means the sequence has not started.
					if(refereeGauge >= refereeLimits[0][0][1]) {
						if(endSequenceMs == 0L) {
							endSequenceMs = 600L;
						} else {
							endSequenceMs = endSequenceMs - GameEngine.frameDelta;
							if(endSequenceMs >= 300L) {
								GameEngine.fadeToBlack(300);
							} else if(endSequenceMs < 300L && endSequenceMs > 0L) {
								GameEngine.startFadeFromBlack(300);
							} else {
								endSequenceMs = 0L;
								nextState = 70;
							}						
						}
					}
				}	else if(gameMode == 5) {
					if(roundTimeLeft <= 0L) {
						nextState = 91;
					}
				}
				
				rechargeBoxers();
				break;
			} // case 40
			
			case 50 : {
				GameEngine.effects[54].update(GameEngine.frameDelta);
				// The boxers are pushed apart at 100 px/s until the gap reaches two stats[29];
				// positions are clamped to 140 and 300.
				if(opponentBoxer.stats[3] - playerBoxer.stats[3] < playerBoxer.stats[29] << 1) {				
					playerBoxer.stats[3] -= GameEngine.frameDelta/10L;					
					opponentBoxer.stats[3] += GameEngine.frameDelta/10L;
					playerBoxer.effect.update(GameEngine.frameDelta);
					opponentBoxer.effect.update(GameEngine.frameDelta);
					if(playerBoxer.stats[3] < 140) {
						playerBoxer.stats[3] = 140;
					}
					if(opponentBoxer.stats[3] > 300) {
						opponentBoxer.stats[3] = 300;
					}
				} else {
					nextState = 51;
				}
				updateScroll(playerBoxer, opponentBoxer);				
				break;
			} // case 50
			
			case 51 : {
				// stateTimer is a countdown here, set to 2000 by prepareResultPose. Four rounds
				// are played (fightRound 0-3).
				if(stateTimer > 300L) {
					GameEngine.effects[54].update(GameEngine.frameDelta);
				} 				
				if(stateTimer <= 300L && !GameEngine.fading && fightRound < 3) {
					GameEngine.fadeToBlack(300);
				}
				
				playerBoxer.effect.update(GameEngine.frameDelta);
				opponentBoxer.effect.update(GameEngine.frameDelta);				
				updateScroll(playerBoxer, opponentBoxer);
				
				// Waits for both the timer and the player's pose to finish.
				if(stateTimer <= 0L && playerBoxer.effect.isDone()) {
					stateTimer = System.currentTimeMillis();
					if(++fightRound < 4) {
						nextState = 20;
					} else {
						nextState = 70;
					}
				}
				
				stateTimer = stateTimer - GameEngine.frameDelta;				
				break;
			} // case 51

			case 60 : {
				updateScroll(playerBoxer, opponentBoxer);
				if(playerBoxer != null) {
					CombatEngine.advance(playerBoxer);
				}
				if(opponentBoxer != null) {
					CombatEngine.advance(opponentBoxer);
				}
				if(System.currentTimeMillis() - stateTimer > 2000L) {
					ByteCodec.playSound(14);
					if(CombatEngine.isHpEmpty(playerBoxer)) {
						// The player gets at most three recovery attempts (playerKnockdowns 0, 1
						// and 2); the fourth emptied gauge goes to the knockout. This also keeps
						// gaugeGoalIndex within gaugeGoal.
						nextState = playerKnockdowns < 3 ? 61 : 64;
						break;
					}
					if(gameMode != 4) {
						// Modes 3 and 6 always let the opponent recover. Mode 6 first restores its
						// stats[12..15] from boxerGrid columns 26 and 27. Mode 4 never grants a
						// recovery.
						if(gameMode == 3 || gameMode == 6) {
							nextState = 63;
							if(gameMode == 6) {
								opponentBoxer.stats[14] = GameDataLoader.boxerGrid[opponentBoxer.stats[9]][26];
								opponentBoxer.stats[12] = GameDataLoader.boxerGrid[opponentBoxer.stats[9]][26];
								opponentBoxer.stats[15] = GameDataLoader.boxerGrid[opponentBoxer.stats[9]][27];
								opponentBoxer.stats[13] = GameDataLoader.boxerGrid[opponentBoxer.stats[9]][27];
							}
							break;
						}
						// Opponent attempts are counted before the roll. Only attempts 1 and 2 get
						// a recovery chance: getUpChance[difficulty][attempt - 1] plus five points
						// per bonus level, as a percentage. On difficulty 2 with bonus 1, the
						// first attempt succeeds when randomInt() % 100 < 55. A success goes to
						// 63, a failure to 62, and the third attempt onward goes to 64.
						if(opponentKnockdowns > 3) {
							opponentKnockdowns++;
							opponentRoundKnockdowns++;
						} else {
							opponentKnockdowns++;
							opponentRoundKnockdowns++;
							if(opponentKnockdowns < 3) {
								boolean getsUp;
								if(opponentKnockdowns <= 2) {
									int chance = getUpChance[GameEngine.difficulty][opponentKnockdowns - 1]
										+ GameState.levelOf(GameState.levelForRating(GameDataLoader.boxerGrid[opponentBoxer.stats[9]][26])) * 5;
									getsUp = ByteCodec.randomInt() % 100 < chance;
								} else {
									getsUp = false;
								}
								if(getsUp) {
									nextState = 63;
									break;
								}
								// An extra draw from the random sequence; removing it shifts every
								// later random result.
								ByteCodec.randomInt();
								nextState = 62;
								break;
							}
						}
					}
					nextState = 64;
				}
				break;
			} // case 60

			case 61 : {
				if((roundTimeLeft -= GameEngine.frameDelta) <= 0L) {
					roundTimeLeft = 0L;
				}
				// While the mini-game runs, the camera is pinned at ringCentreX. At 99, the scroll
				// and angle saved on entry are restored.
				if(getUpState != 99) {
					updateGetUp();
					scrollX = ringCentreX;
					targetScroll = ringCentreX;
					break;
				}
				setScroll(savedScroll);
				setCameraAngle(savedCameraAngle);
				if(gameMode != 2) {
					roundStartRefill = false;
					// Success refills the player according to its attempt number and resumes the
					// fight. Setting playStartBell to false keeps the start sound from playing
					// again.
					if(getUpSucceeded) {
						refillAfterGetUp(true);
						CombatEngine.setMode(playerBoxer, 0);
						CombatEngine.setMode(opponentBoxer, 0);
						nextState = 40;
						playStartBell = false;
						break;
					}
					nextState = 64;
					break;
				}
				endFight();
				break;
			} // case 61

			case 62 : {
				updateScroll(playerBoxer, opponentBoxer);
				if((roundTimeLeft -= GameEngine.frameDelta) <= 0L) {
					roundTimeLeft = 0L;
				}
				// Failed recovery. After riseDelay, the opponent's animation plays up to
				// riseFrameLimit; then the tile overlay updates, and the knockout follows once
				// opponentCountTimer runs out. stateTimer counts up here.
				if(stateTimer > riseDelay) {
					if(opponentBoxer.effect.frame < riseFrameLimit && opponentBoxer.effect.anim == GameDataLoader.moveGrid[opponentBoxer.stats[1]][30]) {
						CombatEngine.advance(opponentBoxer);
					} else {
						CombatEngine.startCollapse(opponentBoxer);
						CombatEngine.advance(opponentBoxer);
						if(opponentCountTimer <= 0L) {
							nextState = 64;
						}
					}
				}
				CombatEngine.advance(playerBoxer);
				opponentCountTimer = decayTimer(opponentCountTimer, 1);
				stateTimer += GameEngine.frameDelta;
				break;
			} // case 62

			case 63 : {
				if((roundTimeLeft -= GameEngine.frameDelta) <= 0L) {
					roundTimeLeft = 0L;
				}
				// Recovery succeeds when the animation ends or 10 s pass. The opponent is then
				// refilled according to its attempt count and the fight resumes.
				if(stateTimer < 10000L && !opponentBoxer.effect.isDone()) {
					if(stateTimer > riseDelay) {
						CombatEngine.advance(opponentBoxer);
					}
				} else {
					refillAfterGetUp(false);
					roundStartRefill = false;
					CombatEngine.setMode(playerBoxer, 0);
					CombatEngine.setMode(opponentBoxer, 0);
					CombatEngine.queueEntry(opponentBoxer, opponentBoxer.stats[7]);
					nextState = 40;
					CombatEngine.advance(opponentBoxer);
				}
				CombatEngine.advance(playerBoxer);
				opponentCountTimer = decayTimer(opponentCountTimer, 1);
				stateTimer += GameEngine.frameDelta;
				break;
			} // case 63

			case 64 : {
				updateScroll(playerBoxer, opponentBoxer);
				if((roundTimeLeft -= GameEngine.frameDelta) <= 0L) {
					roundTimeLeft = 0L;
				}
				if(playerBoxer != null) {
					playerBoxer.effect.update(GameEngine.frameDelta);
				}
				if(opponentBoxer != null) {
					opponentBoxer.effect.update(GameEngine.frameDelta);
				}
				// Knockout timeline from stateTimer: effect 54 starts at 250 ms, one shake comes
				// at 750 ms, a flash each frame from 1700 ms, and the next state after 2000 ms.
				if(System.currentTimeMillis() - stateTimer > 250L) {
					GameEngine.effects[54].update(GameEngine.frameDelta);
				}
				if(System.currentTimeMillis() - stateTimer > 750L && !koShakeDone) {
					startShake(10);
					koShakeDone = true;
				}
				if(System.currentTimeMillis() - stateTimer > 2000L) {
					cameraMode = opponentBoxer.stats[14] <= 0 ? 0 : 1;
				}
				if(System.currentTimeMillis() - stateTimer > 1700L) {
					GameEngine.fadeToBlack(300);
				}
				if(System.currentTimeMillis() - stateTimer > 2000L) {
					cameraMode = 0;
					if(gameMode != 4 && gameMode != 5) {
						nextState = 70;
						break;
					}
					if(gameMode == 4) {
						// In mode 4, a player ahead on percentage moves to the next gauntlet stage
						// (80). At the last stage, gauntletStage passes the end and 81
						// follows; a player behind also goes to 81.
						if(playerBoxer.stats[14] * 100 / playerBoxer.stats[10] > opponentBoxer.stats[14] * 100 / opponentBoxer.stats[10]) {
							if(gauntletStage < gauntletMarkers[0].length - 1) {
								nextState = 80;
								break;
							}
							gauntletStage++;
							nextState = 81;
							break;
						}
						nextState = 81;
						break;
					}
					if(gameMode == 5) {
						nextState = 90;
					}
				}
				break;
			} // case 64
			
			case 70 : {
				// While rematchPrompt is set, 0x8000 restarts the match from round 0 and 0x10000 resumes.
				if(BattleState.rematchPrompt) {
					if(GameEngine.isKeyDown(0x00008000)) {
						BattleState.playerKnockdowns = 0;
						BattleState.playerRoundKnockdowns = 0;
						BattleState.opponentRoundKnockdowns = BattleState.opponentKnockdowns = 0;
						BattleState.fightRound = 0;
						roundDisplayStep = 0;
						BattleState.rematchPrompt = false;
						nextState = 20;
					} else if(GameEngine.isKeyDown(0x00010000)) {
						BattleState.rematchPrompt = false;
					}
				} else {
					// After 1.8 s (modes other than 4-6), or at once in mode 5, the winner gets a
					// victory pose not used recently and the loser an idle one. Once the boxers are
					// posing, the banner eases towards 0.
					if((System.currentTimeMillis() > stateTimer + 1800L && gameMode != 4 && gameMode != 5 && gameMode != 6 || System.currentTimeMillis() > stateTimer && gameMode == 5)) {
						if(BattleState.playerBoxer.effect.anim == 0 && BattleState.opponentBoxer.effect.anim == 0) {
							if(BattleState.playerLeading()) {
								ByteCodec.playSound(3);
								BattleState.playerBoxer.effect.setAnim(BattleState.nextUniqueAnim(), 0);
								BattleState.opponentBoxer.effect.setAnim(BattleState.randomIdleAnim(), 0);
							} else {
								ByteCodec.playSound(4);
								BattleState.opponentBoxer.effect.setAnim(BattleState.nextUniqueAnim(), 0);
								BattleState.playerBoxer.effect.setAnim(BattleState.randomIdleAnim(), 0);
							}
						} else {
							BattleState.bannerX += -BattleState.bannerX/3;
						}
					}
					if(gameMode == 5 || gameMode == 6) {
						bannerX += -bannerX/3;
					}
					playerBoxer.effect.update(GameEngine.frameDelta);
					opponentBoxer.effect.update(GameEngine.frameDelta);
					// The panel eases towards x 88 during the first 500 ms, then snaps there; keys
					// are read only after that.
					if(System.currentTimeMillis() < stateTimer + 500L) {
						panelX += (88 - panelX) * GameEngine.frameDelta/128L;
					} else {
						panelX = 88;
						if(GameEngine.isKeyDown(0x00000001)) {
							BattleState.rematchPrompt = true;
						} else if(GameEngine.isKeyDown(0x00008000) || GameEngine.isKeyDown(0x00004020)) {
							// Continue works only outside modes 4-6, once the banner has settled
							// within 2 px of 0. Mode 1 reports the match once.
							if(gameMode != 4 && gameMode != 5 && gameMode != 6 && -bannerX/3 == 0) {
								if(gameMode == 1 && !BattleState.resultReported) {
									GameState.finishFight(scoreTable, CombatEngine.isHpEmpty(opponentBoxer) || CombatEngine.isHpEmpty(playerBoxer));
									resultReported = true;
								}	
								BattleState.playerKnockdowns = 0;
								BattleState.playerRoundKnockdowns = 0;
								BattleState.opponentRoundKnockdowns = BattleState.opponentKnockdowns = 0;
								BattleState.fightRound = 0;								
								endFight();
							}
						} else if(GameEngine.isKeyDown(0x00010000)) {
							GameEngine.setMenuOpen(true);
						}
					}
				}
				break;
			} // case 70

			default:
				break;
		}
	}
	
	static void drawStateScreen(Graphics g) {
		GameEngine.uiSprites[0].setPalette(0);
		switch(activeState) {
			case 20 : {
				drawArena(g, false);
				g.setClip(0, 0, 176, 220);
				GameEngine.sprites[97].draw(g, 7, 0, 0, 0);
				GameEngine.effects[57].draw(g);
				if(!GameEngine.menuOpen) {
					GameEngine.drawHudButtons(1, 24, 1, 31, true);
				}
				break;
			} // case 20
			
			case 30 : {
				drawRoundIntro(g);
				drawHint();
				break;
			}// case 30
			
			case 31 : {
				drawRoundIntro(g);
				drawHint();
				break;
			}// case 31
			
			case 32 : {
				drawRoundIntro(g);
				drawHint();
				break;
			} // case 32
			
			case 33 : {
				drawRoundIntro(g);
				drawHint();
				break;
			} // case 33
			
			case 40 : {
				drawArena(g, true);
				if(playerBoxer.stats[1] == 62 || playerBoxer.stats[1] == 63) {
					GameEngine.effects[76].draw(g);
				}
				if(gameMode == 6 && refereeTimer >= 0L) {
					GameEngine.uiSprites[0].setPalette(refereeColor);
					GameEngine.uiSprites[0].drawString(g, refereeDelta > 0 ? "+" + refereeDelta : "-" + -refereeDelta, refereeX,refereeY, 20);					
				}				
				
				// The screen repaints every tenth frame, or after a state change.
				if(++frameCounter % 10 == 0 || MenuNav.dirtyStatic) {
					MenuNav.paintScreen(g);
				}				
				drawHint();				
				break;				
			} // case 40
			
			case 50 : {
				drawArena(g, true);
				MenuNav.paintScreen(g);				
				GameEngine.uiSprites[0].setPalette(0);
				ByteCodec.drawText(g, GameEngine.uiSprites, null, 9, fightRound < 3 ? 89 : 90, 0, 88, 50, 3);
				break;
			} // case 50
			
			case 51 : {
				drawArena(g, true);
				MenuNav.paintScreen(g);
				// At round 3, the text is drawn once as for round 2. fightRound is restored before
				// returning, and roundDisplayStep stops this from repeating until resetRound.
				if(fightRound == 3 && roundDisplayStep == 0) {
					fightRound -= 1;
					roundDisplayStep++;
				}
				GameEngine.uiSprites[0].setPalette(0);
				ByteCodec.drawText(g, GameEngine.uiSprites, null, 9, fightRound < 3 ? 89 : 90, 0, 88, 50, 3);
				if(roundDisplayStep == 1) {
					fightRound++;
					roundDisplayStep++;
				}
				break;
			} // case 51
			
			case 60 : {
				drawArena(g, true);
				MenuNav.paintScreen(g);
				drawHint();
				break;
			} // case 60
			
			case 61 : {
				// The arena shows for the first 300 ms and the mini-game from 600 ms; neither is
				// drawn in between.
				if(System.currentTimeMillis() <= stateTimer + 300L) {
					drawArena(g, true);
					MenuNav.paintScreen(g);
				}
				if(System.currentTimeMillis() > stateTimer + 600L) {
					drawGetUp(g);
					MenuNav.paintScreen(g);					
					drawCountdown(g, getUpCountTimer);
				}
				drawHint();
				break;
			} // case 61
			
			case 62 : {
				drawArena(g, true);
				MenuNav.paintScreen(g);
				drawCountdown(g, opponentCountTimer);
				drawHint();
				break;
			} // case 62
			
			case 63 : {
				drawArena(g, true);
				MenuNav.paintScreen(g);				
				drawCountdown(g, opponentCountTimer);
				drawHint();
				break;
			} // case 63
			
			case 64 : {
				drawArena(g, true);
				MenuNav.paintScreen(g);
				if(System.currentTimeMillis() - stateTimer <= 250L) {
					GameEngine.uiSprites[0].setPalette(0);
					GameEngine.uiSprites[0].drawString(g, "KO", 88, 61, 3);
				} else {
					if(System.currentTimeMillis() - stateTimer <= 2*1000L) {
						GameEngine.effects[54].draw(g);
					}
				}
				
				drawHint();
				break;
			} // case 64
			
			case 70 : {
				drawResults(g);
				break;
			} // case 70

			default:
				break;
		}	
		
		GameEngine.drawTransitions(g);
		GameEngine.drawLetterbox(g);
	}
	
	/**
	 * Entry for each round: resets both boxers, the timers and the camera. Scores are cleared only
	 * at round 0. roundStartRefill is set before setupBoxer so the round-start refill applies.
	 */
	private static void setupRoundStart() {
		playerBoxer.effect.setAnim(0);
		playerBoxer.stats[1] = 0;
		playerBoxer.stats[2] = 0;
		opponentBoxer.effect.setAnim(0);
		opponentBoxer.stats[1] = 0;
		opponentBoxer.stats[2] = 0;
		FightState.pressedInput = -1;
		roundStartRefill = true;
		GameEngine.effects[57].setAnim(0 + fightRound, 0);
		GameEngine.effects[57].setPosition(-176, 0);
		ByteCodec.playSound(5);
		cameraMode = 2;
		setScroll(ringCentreX);
		setCameraAngle(0);
		GameEngine.stopFade();
		GameEngine.startFadeFromBlack(300);
		if(fightRound == 0) {
			for(int i = 0; i <= 4; i++) {
				scoreTable[0][i] = 0;
				scoreTable[1][i] = 0;
			}
		}
		setupBoxer(playerBoxer);
		setupBoxer(opponentBoxer);	
		// 4 s of intro for state 20, and 60 s of round time.
		stateTimer = 4*1000L;
		roundTimeLeft = 60*1000L;
		timeWarningIndex = 0;
		introPending = true;
		playerBoxer.stats[35] = 0;
		opponentBoxer.stats[35] = 0;
	}
	
	private static void prepareWalkIn() {
		cameraMode = 2;
		if(gameMode != 4 && gameMode != 5 && gameMode != 6) {
			GameEngine.effects[54].setAnim(0 + fightRound, 0);
		}
		// From round 1 on, or after a restart, the boxers go back to their start positions; in
		// round 0 the positions from setupBoxer stand.
		if(fightRound > 0 || introSkipped) {
			introSkipped = false;
			playerBoxer.stats[3] = ringCentreX - playerBoxer.stats[19] * playerBoxer.stats[29];
			opponentBoxer.stats[3] = ringCentreX - opponentBoxer.stats[19] * opponentBoxer.stats[29];
			GameEngine.stopFade();
			GameEngine.startFadeFromBlack(300);
			setScroll((playerBoxer.stats[3] + opponentBoxer.stats[3] >> 1) - 88);
			setCameraAngle(0);

			playerBoxer.effect.setAnim(23);
			opponentBoxer.effect.setAnim(23);
		}
		setScroll((playerBoxer.stats[3] + opponentBoxer.stats[3] >> 1) - 88);
		setCameraAngle(0);
	}
	
	private static void beginGloveTouch() {
		playerBoxer.effect.setAnim(45, 0);
		opponentBoxer.effect.setAnim(45, 0);
	}
	
	private static void beginBackOff() {
		playerBoxer.effect.setAnim(26);
		opponentBoxer.effect.setAnim(26);
	}
	
	private static void drawRoundIntro(Graphics graphics) {
		drawArena(graphics, true);
		MenuNav.paintScreen(graphics);
		if(gameMode != 4 && gameMode != 5 && gameMode != 6) {			
			if(!GameEngine.effects[54].isDone()) {
				GameEngine.uiSprites[0].setPalette(0);	
			}		
			ByteCodec.drawText(graphics, GameEngine.uiSprites, null, 9,	fightRound == 0 ? 91 : 91 + fightRound, 0, 88, 50, 3);
		}
	}
	
	private static void startFighting() {
		// playStartBell is false only on a return from a successful recovery, so the start sound
		// plays once per round start.
		if(playStartBell) {
			ByteCodec.playSound(9);
		}
		
		playerBoxer.effect.setAnim(GameDataLoader.moveGrid[0][1], GameDataLoader.moveGrid[0][4]);
		opponentBoxer.effect.setAnim(GameDataLoader.moveGrid[0][1], GameDataLoader.moveGrid[0][4]);
		cameraMode = 0;
		resultShown = false;
		stateTimer = 0L;
		// bannerX starts off the right edge at 476 and eases to 176 in state 40.
		bannerX = 476;
		GameEngine.effects[76].setAnim(13);		
		if(fightRound == 0) {
			pendingAward = -1;
			playerDodges = 0;
			fightClock = 0;
		}		
	}
	
	private static void prepareRoundOver() {
		// introPending makes the round banner start only once per round; setupRoundStart sets it
		// again.
		if(introPending) {
			GameEngine.effects[54].setAnim(fightRound < 3 ? 4 : 7, 0);
			GameEngine.effects[54].setPosition(88, 40);
			introPending = false;
		}
		playerBoxer.effect.setAnim(23);
		opponentBoxer.effect.setAnim(23);
		CombatEngine.setMode(playerBoxer, 99);
		CombatEngine.setMode(opponentBoxer, 99);
		setScroll((playerBoxer.stats[3] + opponentBoxer.stats[3] >> 1) - 88);
		GameEngine.stopSlowDown();
		GameEngine.setSlowMotion(false);
	}
	
	private static void prepareResultPose() {
		if(introPending) {
			GameEngine.effects[54].setAnim(fightRound < 3 ? 4 : 7, 0);
			GameEngine.effects[54].setPosition(88, 40);
		}
		
		recordRound(fightRound);
		
		int playerHpPct = playerBoxer.stats[14] * 100 / playerBoxer.stats[10];
		int opponentHpPct = opponentBoxer.stats[14] * 100 / opponentBoxer.stats[10];
		
		// Pose 47 goes to the boxer with the higher percentage, or to the player on a tie; the
		// other boxer gets an idle pose. A stateTimer of 2000 is the countdown for state 51.
		int playerAnim = 0;
		int opponentAnim = 0;
		if(opponentHpPct > playerHpPct) {
			playerAnim = randomIdleAnim();
			opponentAnim = 47;
		} else {
			playerAnim = 47;
			opponentAnim = randomIdleAnim();
		}
		
		playerBoxer.effect.setAnim(playerAnim, 0);
		opponentBoxer.effect.setAnim(opponentAnim, 0);		
		stateTimer = 2000L;
	}
	
	private static void startKnockdown() {
		stateTimer = System.currentTimeMillis();
		if(playerBoxer.stats[14]*100 / playerBoxer.stats[10] 
			> opponentBoxer.stats[14]*100 / opponentBoxer.stats[10]) {
			cameraMode = 1;
		} else {
			cameraMode = 0;
		}
	}
	
	/**
	 * The results panel is drawn at panelX - 80, so it lands at x 8. Round scores appear every 200
	 * ms, player then opponent. A negative score shows text 40 instead and hides the rounds after
	 * it. The totals appear at 1.8 and 2.0 s.
	 */
	private static void drawResults(Graphics graphics) {
		drawArena(graphics, true);
		MenuNav.paintScreen(graphics);
		
		int panelLeft = panelX - 80;
		int panelTop = panelY - 100;
		
		if(gameMode != 4 && gameMode != 5 && gameMode != 6) {
			GameEngine.sprites[109].draw(graphics, 0, panelLeft, panelTop, 0);
			GameEngine.uiSprites[0].setPalette(0);
			ByteCodec.drawText(graphics, GameEngine.uiSprites, null, 9, 37, 0, panelLeft + ByteCodec.anchorX(109, 1, 18), panelTop + ByteCodec.anchorY(109, 1, 18), 20);
			GameEngine.uiSprites[0].setPalette(1);
			ByteCodec.drawText(graphics, GameEngine.uiSprites, null, 9, 38, 0, panelLeft + ByteCodec.anchorX(109, 1, 0), panelTop + ByteCodec.anchorY(109, 1, 0), 20);
			
			for(int round = 1; round <= 4; round++) {
				GameEngine.uiSprites[0].drawString(graphics, "" + round, panelLeft + ByteCodec.anchorX(109, 1, round), panelTop + ByteCodec.anchorY(109, 1, round), 20);
			}
			
			boolean koShown = false;
			ByteCodec.drawText(graphics, GameEngine.uiSprites, null, 9, 39, 0, panelLeft + ByteCodec.anchorX(109, 1, 5), panelTop + ByteCodec.anchorY(109, 1, 5), 20);
			if(System.currentTimeMillis() > stateTimer + 200L) {
				if(scoreTable[0][0] >= 0) {
					GameEngine.uiSprites[0].drawString(graphics, "" + scoreTable[0][0], panelLeft + ByteCodec.anchorX(109, 1, 7), panelTop + ByteCodec.anchorY(109, 1, 7), 20);
				} else {
					ByteCodec.drawText(graphics, GameEngine.uiSprites, null, 9, 40, 0, panelLeft + ByteCodec.anchorX(109, 1, 7) - 3, panelTop + ByteCodec.anchorY(109, 1, 7), 20);
					koShown = true;
				}
			}
			
			if(System.currentTimeMillis() > stateTimer + 400L) {
				if(scoreTable[1][0]>= 0) {
					GameEngine.uiSprites[0].drawString(graphics, "" + scoreTable[1][0], panelLeft + ByteCodec.anchorX(109, 1, 13), panelTop + ByteCodec.anchorY(109, 1, 13), 20);
				} else {
					ByteCodec.drawText(graphics, GameEngine.uiSprites, null, 9, 40, 0, panelLeft + ByteCodec.anchorX(109, 1, 13) - 3, panelTop + ByteCodec.anchorY(109, 1, 13), 20);
					koShown = true;
				}
			}
			
			if(!koShown) {
				
				if(System.currentTimeMillis() > stateTimer + 600L) {
					if(scoreTable[0][1] >= 0) {
						GameEngine.uiSprites[0].drawString(graphics, "" + scoreTable[0][1], panelLeft + ByteCodec.anchorX(109, 1, 8), panelTop + ByteCodec.anchorY(109, 1, 8), 20);
					} else {
						ByteCodec.drawText(graphics, GameEngine.uiSprites, null, 9, 40, 0, panelLeft + ByteCodec.anchorX(109, 1, 8) - 3, panelTop + ByteCodec.anchorY(109, 1, 8), 20);
						koShown = true;
					}
				}

				if(System.currentTimeMillis() > stateTimer + 800L) {
					if(scoreTable[1][1]>= 0) {
						GameEngine.uiSprites[0].drawString(graphics, "" + scoreTable[1][1], panelLeft + ByteCodec.anchorX(109, 1, 14), panelTop + ByteCodec.anchorY(109, 1, 14), 20);
					} else {
						ByteCodec.drawText(graphics, GameEngine.uiSprites, null, 9, 40, 0, panelLeft + ByteCodec.anchorX(109, 1, 14) - 3, panelTop + ByteCodec.anchorY(109, 1, 14), 20);
						koShown = true;
					}
				}
			}
				
			if(!koShown) {
				if(System.currentTimeMillis() > stateTimer + 1000L) {
					if(scoreTable[0][2] >= 0) {
						GameEngine.uiSprites[0].drawString(graphics, "" + scoreTable[0][2], panelLeft + ByteCodec.anchorX(109, 1, 9), panelTop + ByteCodec.anchorY(109, 1, 9), 20);
					} else {
						ByteCodec.drawText(graphics, GameEngine.uiSprites, null, 9, 40, 0, panelLeft + ByteCodec.anchorX(109, 1, 9) - 3, panelTop + ByteCodec.anchorY(109, 1, 9), 20);
						koShown = true;
					}
				}

				if(System.currentTimeMillis() > stateTimer + 1200L) {
					if(scoreTable[1][2] >= 0) {
						GameEngine.uiSprites[0].drawString(graphics, "" + scoreTable[1][2], panelLeft + ByteCodec.anchorX(109, 1, 15), panelTop + ByteCodec.anchorY(109, 1, 15), 20);
					} else {
						ByteCodec.drawText(graphics, GameEngine.uiSprites, null, 9, 40, 0, panelLeft + ByteCodec.anchorX(109, 1, 15) - 3, panelTop + ByteCodec.anchorY(109, 1, 15), 20);
						koShown = true;
					}
				}
			}
			
			if(!koShown) {
				if(System.currentTimeMillis() > stateTimer + 1400L) {
					if(scoreTable[0][3] >= 0) {
						GameEngine.uiSprites[0].drawString(graphics, "" + scoreTable[0][3], panelLeft + ByteCodec.anchorX(109, 1, 10), panelTop + ByteCodec.anchorY(109, 1, 10), 20);
					} else {
						ByteCodec.drawText(graphics, GameEngine.uiSprites, null, 9, 40, 0, panelLeft + ByteCodec.anchorX(109, 1, 10) - 3, panelTop + ByteCodec.anchorY(109, 1, 10), 20);
					}
				}
				
				if(System.currentTimeMillis() > stateTimer + 1600L) {
					if(scoreTable[1][3]>= 0) {
						GameEngine.uiSprites[0].drawString(graphics, "" + scoreTable[1][3], panelLeft + ByteCodec.anchorX(109, 1, 16), panelTop + ByteCodec.anchorY(109, 1, 16), 20);
					} else {
						ByteCodec.drawText(graphics, GameEngine.uiSprites, null, 9, 40, 0, panelLeft + ByteCodec.anchorX(109, 1, 16) - 3, panelTop + ByteCodec.anchorY(109, 1, 16), 20);
					}
				}
			}
			
			if(System.currentTimeMillis() > stateTimer + 1800L) {
				GameEngine.uiSprites[0].setPalette(2);
				GameEngine.uiSprites[0].drawString(graphics, "" + scoreTable[0][4], panelLeft + ByteCodec.anchorX(109, 1, 11), panelTop + ByteCodec.anchorY(109, 1, 11), 20);
			}
			
			if(System.currentTimeMillis() > stateTimer + 2000L) {
				GameEngine.uiSprites[0].setPalette(1);
				GameEngine.uiSprites[0].drawString(graphics, "" + scoreTable[1][4], panelLeft + ByteCodec.anchorX(109, 1, 17), panelTop + ByteCodec.anchorY(109, 1, 17), 20);
			}
			
			drawLabel(graphics, playerBoxer.stats[9], 2, 0, panelLeft + ByteCodec.anchorX(109, 1, 6) - 1, panelTop + ByteCodec.anchorY(109, 1, 6), 20);
			drawLabel(graphics, opponentBoxer.stats[9], 1, 0, panelLeft + ByteCodec.anchorX(109, 1, 12) - 1, panelTop + ByteCodec.anchorY(109, 1, 12), 20);
		}
		
		// When the player has three or more on stats[35], text 69 is fitted into the bounds of
		// frame 75.
		if(playerBoxer.stats[35] >= 3) {
			GameEngine.sprites[97].draw(graphics, 75, 0, 0, 0);
			
			int[] dqBounds = new int[4];
			GameEngine.sprites[97].getBounds(dqBounds, 75, 0, 0, 0);
			
			GameEngine.uiSprites[0].setPalette(1);
			ByteCodec.drawTextBox(graphics, GameEngine.uiSprites, 1, null,
				9, 69, 0, dqBounds[0], dqBounds[1], dqBounds[2] - dqBounds[0], dqBounds[3] - dqBounds[1], 0, 3);
		}
		
		GameEngine.uiSprites[0].setPalette(0);
		switch(pendingAward) {
			case 0: {
				drawBanner(graphics, 64);
				break;
			}
			
			case 1:
				drawBanner(graphics, 65);
				break;

			default:
				break;
		}
		
		if(!rematchPrompt) {
			// The full HUD buttons appear only once the banner has settled, in modes other than
			// 4-6.
			if(gameMode == 4 || gameMode == 5 || gameMode == 6 || -bannerX/3 != 0) {
				GameEngine.drawHud(1, 24, -1, -1, -1, -1, true);				
			} else {
				GameEngine.drawHud(1, 24, 1, 68, 9, 2, true);
			}
		} else {
			graphics.setColor(0);
			graphics.fillRect(0, 42, 176, 178);
			ByteCodec.drawTextBox(graphics, GameEngine.uiSprites, 2, null, 9, 103, 0, 5, 0, 176 - 10, 220, 0, 3);
			GameEngine.drawHudButtons(1, 37, 1, 36, true);
		}
	}
	
	static void addPenalty(int amount) {
		// Applies only after the first second of a 60 s round (below 59000 ms left). Takes 3 from
		// refereeGauge, clamped to 0..40 (refereeLimits[0][0][1]).
		if(roundTimeLeft < 1000 * (60 - 1)) {
			refereeDelta = -3;
			refereeGauge +=  refereeDelta;
			if(refereeGauge > refereeLimits[0][0][1]) {
				refereeGauge = refereeLimits[0][0][1];
			} else if(refereeGauge < 0) {
				refereeGauge = 0;
			}
			refereeColor = 1;
			refereePopup = true;
		}
	}
	
	/**
	 * Null boxers are ignored. stats[4] mirrors the start x. In mode 4, after the first gauntlet
	 * stage, the opponent starts from 500 instead of ringCentreX.
	 */
	private static void setupBoxer(Boxer boxer) {
		if(boxer == null) {
			return;
		}
		
		boxer.stats[1] = 0;
		boxer.stats[2] = 0;
		if(gameMode == 4 && gauntletStage > 0 && boxer != playerBoxer) {
			boxer.stats[3] = 500 - boxer.stats[19] * boxer.stats[29];
			boxer.stats[4] = 500 - boxer.stats[19] * boxer.stats[29];
		} else {
			boxer.stats[3] = ringCentreX - boxer.stats[19] * boxer.stats[29];
			boxer.stats[4] = ringCentreX - boxer.stats[19] * boxer.stats[29];
		}
		
		boxer.stats[5] = 175;
		boxer.stats[6] = boxer.stats[5];
		boxer.stats[7] = 0;
		boxer.stats[16] = 0;
		boxer.stats[17] = 0x00;
		boxer.stats[20] = 0x00;
		boxer.stats[22] = 0x00;
		boxer.stats[18] = 0x00;
		if(gameMode == 4 && boxer == opponentBoxer) {
			// The mode 4 handicap is 33% of base. In round 0 with roundStartRefill, the full refill
			// below replaces it.
			boxer.stats[14] = GameDataLoader.boxerGrid[boxer.stats[9]][26] * handicapPct[0] / 100;
			boxer.stats[12] = boxer.stats[14];
		}
		if(roundStartRefill) {
			// Round 0 fills the current and reference values from boxerGrid columns 26 and 27.
			if(fightRound == 0) {
				boxer.stats[14] = GameDataLoader.boxerGrid[boxer.stats[9]][26];
				boxer.stats[15] = GameDataLoader.boxerGrid[boxer.stats[9]][27];
				boxer.stats[12] = GameDataLoader.boxerGrid[boxer.stats[9]][26];
				boxer.stats[10] = GameDataLoader.boxerGrid[boxer.stats[9]][26];
				boxer.stats[13] = GameDataLoader.boxerGrid[boxer.stats[9]][27];
				boxer.stats[11] = GameDataLoader.boxerGrid[boxer.stats[9]][27];
			} else {
				Boxer boxerRef = boxer;
				int refillPct;
				if(fightRound == 1) {
					refillPct = 50;
				} else {
					if(fightRound == 2) {
						refillPct = 35;
					} else {
						refillPct = 15;
					}
				}
				
				// Later rounds raise stats[12] and stats[14] to at least 50, 35 or 15% of
				// stats[10] for rounds 1, 2 and 3: 200 in round 2 gives 70.
				if(boxerRef.stats[12] < boxerRef.stats[10] * refillPct / 100) {
					boxerRef.stats[14] = boxerRef.stats[10] * refillPct / 100;
					boxerRef.stats[12] = boxerRef.stats[10] * refillPct / 100;
				}
				
				// stats[15] goes halfway from stats[13] to stats[11], and stats[13] moves 60% of
				// the way to its base: 20 towards 70 becomes 50.
				boxer.stats[15] = boxer.stats[13] + (boxer.stats[11] - boxer.stats[13]>> 1);
				boxer.stats[13] += (GameDataLoader.boxerGrid[boxer.stats[9]][27] - boxer.stats[13]) * 60 / 100;
			}
		}						
		CombatEngine.setMode(boxer, 0);				
	}
	
	/**
	 * Ends the match. Frees the boxer sprite, the layer sprites that loadLayers used and all layer
	 * arrays, then returns to a menu or script by mode. playerBoxer and opponentBoxer are null
	 * afterwards, so no state handler may run until new boxers are set.
	 */
	private static void endFight() {
		pendingAward = -1;
		activeState = 999;
		ByteCodec.stopSounds();
		GameEngine.sprites[2].release();
		GameEngine.sprites[2] = null;
		GameEngine.effects[1] = null;
		GameEngine.effects[2] = null;
		playerBoxer.effect = null;
		opponentBoxer.effect = null;
		clearScreen();
		for(int i = 0; i < 6; i++) {
			if(GameDataLoader.stageRow[i + 0] > -1) {
				int index = i + 58;
				if(GameEngine.sprites[index] != null) {
					GameEngine.sprites[index].release();
					GameEngine.sprites[index] = null;
				}
			}
		}
		
		layerItems = null;
		layerTiles = null;
		layerSprites = null;
		layerScroll = null;
		layerY = null;
		layerLastScroll = null;
		layerTop = null;
		layerScrollRange = null;
		layerHeight = null;
		layerCount = 0;
		mainLayerIndex = 0;
		switch(gameMode) {
			case 0 :
			case 2 :
			case 3 :
			case 4 :
			case 5 :
			case 6 :
				clearScreen();
				GameEngine.returnToMainMenu = true;
				GameEngine.runScriptById((short) 7, true);
				MenuNav.currentScreen = 1;
				break;
				
			case 1 :
				// Mode 1 runs script 8 and screen 80 only while fightCompleted is set and
				// fightQuit is not.
				if(fightCompleted && !fightQuit) {
					GameEngine.runScriptById((short) 8, true);
					GameState.setScreen(80);
				} else {
					GameEngine.runScriptById((short) 7, true);
					MenuNav.currentScreen = 1;
					fightQuit = false;
				}
				break;

			default:
				break;
		}
		
		if(MenuNav.currentScreen == 1) {
			MenuNav.selectedIndex = MenuNav.lastSelectedIndex;
		}
		playerBoxer = null;
		opponentBoxer = null;
		System.gc();
	}
	
	/**
	 * Refills to 50%, then 35%, then 15% of stats[10] by attempt: an stats[10] of 120 on attempt 2
	 * gives 42.
	 */
	private static void refillAfterGetUp(boolean forPlayer) {
		int refillPercent = 0;
		if(forPlayer) {
			if(playerKnockdowns == 1) {
				refillPercent = 50;
			} else if(playerKnockdowns == 2) {
				refillPercent = 35;
			} else {
				refillPercent = 15;
			}
			
			playerBoxer.stats[12] = playerBoxer.stats[10] * refillPercent / 100;
			playerBoxer.stats[14] = playerBoxer.stats[10] * refillPercent / 100;
		} else {
			if(opponentKnockdowns == 1) {
				refillPercent = 50;
			} else if(opponentKnockdowns == 2) {
				refillPercent = 35;
			} else {
				refillPercent = 15;
			}
			
			opponentBoxer.stats[12] = opponentBoxer.stats[10] * refillPercent / 100;
			opponentBoxer.stats[14] = opponentBoxer.stats[10] * refillPercent / 100;
		}
	}

	private static void drawHint() {
		if(!GameEngine.menuOpen) {
			GameEngine.drawHudButtons(1, 24, -1, -1, true);			
		}
	}
	
	/**
	 * A round score is 10 minus attempts. If the player's percentage is higher the opponent loses
	 * a point; otherwise the player loses one only when its stats[18] is lower. Each side then
	 * loses its stats[35]. Example: 1 attempt and 1 on stats[35] give 10 - 1 - 1 = 8.
	 */
	private static void recordRound(int round) {
		scoreTable[0][round] = 10 - playerRoundKnockdowns;
		scoreTable[1][round] = 10 - opponentRoundKnockdowns;
		int playerPct = playerBoxer.stats[14] * 100 / playerBoxer.stats[10];
		int opponentPct = opponentBoxer.stats[14] * 100 / opponentBoxer.stats[10];
		// Only the per-round counters reset here; playerKnockdowns and opponentKnockdowns carry on.
		playerRoundKnockdowns = 0;
		opponentRoundKnockdowns = 0;
		
		if(playerPct > opponentPct) {
			scoreTable[1][round]--;
		} else if(playerBoxer.stats[18] < opponentBoxer.stats[18]) {
			scoreTable[0][round]--;
		}
		
		scoreTable[0][round] -= playerBoxer.stats[35];
		scoreTable[1][round] -= opponentBoxer.stats[35];
		
		// Three or more on stats[35] sets that score to 0. An emptied gauge marks it -1, which the
		// totals skip.
		if (opponentBoxer.stats[35] >= 3)
			scoreTable[1][round] = 0;
		else if (playerBoxer.stats[35] >= 3)
			scoreTable[0][round] = 0;
		else if (CombatEngine.isHpEmpty(playerBoxer)) {
			scoreTable[0][round] = -1;
		}
		
		else if (CombatEngine.isHpEmpty(opponentBoxer)) {
			scoreTable[1][round] = -1;
		}
		scoreTable[0][round] = scoreTable[0][round];
		scoreTable[1][round] = scoreTable[1][round];
	}
	
	private static void rechargeBoxers() {
		// Boxers at 0 on stats[14] are not recharged; the flag passed is true outside state 40.
		if(playerBoxer != null && playerBoxer.stats[14] != 0) {
			CombatEngine.rechargeHp(playerBoxer, activeState != 40);
			CombatEngine.rechargeSp(playerBoxer, activeState != 40);
		}
		
		if(opponentBoxer != null && opponentBoxer.stats[14] != 0) {
			CombatEngine.rechargeHp(opponentBoxer, activeState != 40);
			CombatEngine.rechargeSp(opponentBoxer, activeState != 40);
		}
	}
	
	static void drawFighterName(Graphics graphics, int labelIndex, int color, int anim, int x, int y, int textAnchor) {
		GameEngine.uiSprites[0].setPalette(color);
		
		if(labelIndex == 1 && GameState.playerName.length() > 0) {
			GameEngine.uiSprites[0].drawString(graphics, GameState.playerName, x, y, textAnchor);
		} else {
			ByteCodec.drawText(graphics, GameEngine.uiSprites, null, 5, GameDataLoader.boxerGrid[labelIndex][0] + 1, 0, x, y, textAnchor);
		}
	}
	
	private static void drawLabel(Graphics graphics, int labelIndex, int color, int anim, int x, int y, int unusedAnchor) {
		GameEngine.uiSprites[0].setPalette(color);
		// Label 1 shows the typed name when one is set; other labels use the name text at
		// boxerGrid[labelIndex][0] + 1.
		if(labelIndex == 1 && GameState.playerName.length() > 0) {
			GameEngine.uiSprites[0].drawString(graphics, "" + GameState.playerName, x, y, 20);
		} else {
			ByteCodec.drawText(graphics, GameEngine.uiSprites, null, 5, GameDataLoader.boxerGrid[labelIndex][0] + 1, 0, x, y, 20);
		}
	}
	
	private static int randomIdleAnim() {
		int anim = 0;
		// A remainder outside 0..1 returns 0.
		switch(ByteCodec.randomInt() % 2) {
			case 0 :
				anim = 51;
				break;
			case 1 :
				anim = 48;
				break;
			default :
				break;
		}
		return anim;
	}
	
	// Picks a victory animation not used since the last time all of them were shown.
	private static int nextUniqueAnim() {
		// When all six poses are used they are cleared, so the loop below always finds a free
		// slot. randomInt() % 6 must fall in 0..5.
		boolean anyFree = false;
		for(int i = 0; i < usedVictoryPoses.length; i++) {
			if(!usedVictoryPoses[i]) {
				anyFree = true;
			}
		}
		
		if(!anyFree) {
			for(int i = 0; i < usedVictoryPoses.length; i++) {
				usedVictoryPoses[i] = false;
			}
		}
		
		int poseSlot;
		do {
			poseSlot = ByteCodec.randomInt() % 6;
		} while(usedVictoryPoses[poseSlot]);
		usedVictoryPoses[poseSlot] = true;
		
		int anim = 0;
		switch(poseSlot) {
			default:
				break;
			case 0:
				anim = 46;
				break;
			case 1:
				anim = 79;
				break;
			case 2:
				anim = 80;
				break;
			case 3:
				anim = 81;
				break;
			case 4:
				anim = 82;
				break;
			case 5:
				anim = 83;
				break;
		}
		
		return anim;
	}
	
	private static void drawBanner(Graphics graphics, int textId) {
		GameEngine.sprites[97].draw(graphics, 74, 0, 0, 0);
		int[] bannerBounds = new int[4];
		GameEngine.sprites[97].getBounds(bannerBounds, 74, 0, 0, 0);
		ByteCodec.drawTextBox(graphics, GameEngine.uiSprites, 2, null, 9, textId, 0, bannerBounds[0], bannerBounds[1], bannerBounds[2] - bannerBounds[0], bannerBounds[3] - bannerBounds[1], 0, 3);
	}
	
	private static boolean playerLeading() {
		// Three or more on stats[35] loses first, even when both boxers have it. Otherwise the
		// higher total leads, and ties go to the player.
		if(BattleState.playerBoxer.stats[35] >= 3) {
			return false;
		}
		if(BattleState.opponentBoxer.stats[35] >= 3) {
			return true;
		}
		if(BattleState.scoreTable[0][4] >= BattleState.scoreTable[1][4]) {
			return true;
		}
		return false;
	}
	
	static void resetStats() {
		distanceA = 0;
		timeLimitA = 60000000L;
		lapCountA = 0;
		lapCount = 0;
		rankA = 0;
		rankB = 0;
		bestRank = 0;
		timeLimitB = 18000000L;
		cycleCount = 0;
		cycleLimit = 0;
	}
}
