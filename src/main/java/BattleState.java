import javax.microedition.lcdui.Graphics;

final class BattleState {
	static int scrollX;
	static int steerAngleSmooth;
	private static int targetScroll;
	static int steerAngle;
	private static boolean shakeActive = false;
	private static long shakeStart;
	private static long shakeElapsed;
	private static int shakeDirection;
	private static int cameraMode = 0;
	private static Boxer leftCar;
	private static Boxer rightCar;
	private static int swayOffset;
	private static int swayDirection;
	private static byte[][][] trackTiles;
	private static Sprite[] tileLayers;
	static byte[][][] trackData = new byte[7][][];
	static int tileSet;
	private static int[] layerScroll;
	private static int[] layerY;
	private static int[] layerLastScroll;
	private static int[] layerTop;
	private static int[] layerWidth;
	private static int[] layerHeight;
	private static int layerCount;
	private static int mainLayerIndex;
	private static int[][] layerItems;
	private static int gaugeLevel;
	private static int screenState;
	private static int pendingState;
	private static long snapshotTimer;
	private static boolean finishedFlag;
	private static int countdownMs;
	private static int nitroGauge;
	private static int peakGauge;
	private static boolean finishing;
	private static int[] gaugeGain = {8, 8, 8};
	private static int[] gaugeDrain = {6, 6, 8};
	private static int[] gaugeGoal = {50, 75, 95};
	private static int finishTimer;
	private static int opponentStartPct;
	private static int[] speedSetting = {33, 50, 75};
	private static int savedScroll;
	private static int savedSteerSmooth;
	private static int savedSteer;
	private static int startOffset;
	private static int cameraHeight;
	private static boolean firstRun = true;
	static int raceRound;
	private static int roundDisplayStep;
	static long raceTimeLeft;
	private static int attemptCount;
	private static int opponentAttempts;
	private static int playerAttempts;
	private static int opponentRetries;
	static Boxer playerCar;
	static Boxer opponentCar;
	static int activeState = -1;
	static int nextState;
	static int spareCounter;
	private static boolean introPending = true;
	private static boolean resultShown;
	private static long stateTimer;
	static int gameMode = 0;
	private static boolean useStartGrid;
	private static boolean restartRequested = false;
	private static boolean roundActive = false;
	static boolean tutorialDone = false;
	private static int[][] scoreTable = new int[2][5];
	static int playerBonus;
	private static int raceClock;
	static boolean paused = false;
	private static boolean koShakeDone;
	private static long retryTimer;
	private static int retryFrameLimit;
	private static int retryDelay;
	private static int[][] retryChance = {{5, -10, 0}, {35, 0, 0}, {50, 10, 0}};
	private static int startLine = 220;
	private static int bannerX;
	private static int[] checkpointTimes = {10000, 5000, 4000, 3000, 2000, 1000};
	private static int timeWarningIndex;
	private static boolean[] usedSlots = new boolean[6];
	private static int checkpointIndex;
	private static int[][] trackMarkers = {{6, 9, 12, 15, 18, 21, 24, 27, 30, 32, 35, 38},
			{7, 10, 13, 16, 19, 22, 25, 28, 31, 33, 36, 38}, {6, 9, 12, 15, 18, 21, 24, 27, 30, 32, 35, 38}};
	static int distanceA;
	static long timeLimitA = 60000000L;
	static int lapCountA;
	private static int[] handicapPct = {33, 33, 50};
	private static int standbyCounter = 0;
	static int lapCount;
	static int rankA;
	static int rankB;
	private static int[][][] boostZones = {{{4, 40}, {14, 60}, {24, 80}, {34, 100}, {38, 120}},
			{{4, 50}, {14, 70}, {24, 90}, {34, 110}, {38, 130}},
			{{4, 60}, {14, 80}, {24, 100}, {34, 120}, {38, 140}}};
	private static int stewardGauge;
	private static int stewardDelta;
	private static boolean stewardShown;
	private static long stewardTimer;
	private static int stewardX;
	private static int stewardY;
	private static int stewardColor;
	private static long introCarry;
	static int bestRank;
	static long timeLimitB = 18000000L;
	static int cycleCount;
	static int cycleLimit;
	private static int awardCount = 0;
	private static int pendingAward = -1;
	private static boolean tipShown;
	private static int frameCounter;
	private static int panelX;
	private static int panelY;

	// Eases the camera towards the fighters and decides which of them is drawn on top.
	private static void updateScroll(Boxer playerCar, Boxer opponentCar) {
		// Camera target per cameraMode. Mode 0 follows the player 44 px from the left edge, and
		// mode 1 the opponent 132 px from it. Mode 2 puts their midpoint at the screen centre (88
		// of 176). With playerCar set, opponentCar must be set too in modes 1 and 2.
		if(playerCar != null) {
			switch(cameraMode) {
				case 0:
					targetScroll = playerCar.attrs[3] - 44;
					break;
				case 1:
					targetScroll = opponentCar.attrs[3] - 132;
					break;
				case 2:
					targetScroll = (playerCar.attrs[3] + opponentCar.attrs[3] >> 1) - 88;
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
		
		// The steering angle eases twice as fast: 25% per frame at 41 ms and 50% at 100 ms.
		int angleSpeed = ByteCodec.fixedMul(0x0000FA00, frameDiff);
		angleSpeed = 0x0000FA00 + angleSpeed;		
		scrollSpeed = ByteCodec.fixedDiv(scrollSpeed, 0x3e800);
		
		int easedScroll = ByteCodec.fixedMul(targetScroll - scrollX << 8, scrollSpeed);		
		scrollX += easedScroll >> 8;
		
		angleSpeed = ByteCodec.fixedDiv(angleSpeed, 0x3e800);
		easedScroll = ByteCodec.fixedMul(steerAngle - steerAngleSmooth << 8, angleSpeed);
		
		steerAngleSmooth += easedScroll >> 8;
		
		// Scroll is clamped to [0, layerWidth[mainLayerIndex]], the main layer's pixel width minus
		// the 176 px screen, so the view never runs past either end of the track.
		if(0 > scrollX) {
			scrollX = 0;
		}
		
		if(scrollX >= layerWidth[mainLayerIndex]) {
			scrollX = layerWidth[mainLayerIndex];
		}
		
		// Both angles shift by 360 together, keeping their difference, so the smoothed angle does
		// not swing the long way round. A value of exactly 360 is left as it is.
		if(steerAngle > 360) {
			steerAngle -= 360;
			steerAngleSmooth -= 360;
		}
		
		if(steerAngle < 0) {
			steerAngle += 360;
			steerAngleSmooth += 360;
		}
		
		if(playerCar != null) {
			// Car effects are placed in screen coordinates: world x minus scrollX.
			BattleState.leftCar.effect.setPosition(playerCar.attrs[3] - scrollX, playerCar.attrs[5]);
		}
		
		if(opponentCar != null) {
			BattleState.rightCar.effect.setPosition(opponentCar.attrs[3] - scrollX, opponentCar.attrs[5]);
		}
		
		// CombatEngine.state picks the draw order in drawTrack. With 0, rightCar is drawn first so
		// leftCar ends on top; with 1 it is the reverse. Each rule below overwrites the previous
		// one, so later rules take priority. An attrs[1] of -1 on either car skips the layoutGrid
		// lookups.
		if(playerCar != null && opponentCar != null) {
			CombatEngine.state = 0;
			if(leftCar.attrs[1] == -1 || rightCar.attrs[1] == -1) {
				CombatEngine.state = 0;
			} else {
				
				if(GameDataLoader.layoutGrid[rightCar.attrs[1]][0] == 2) {
					CombatEngine.state = 1;
				}
				
				if(GameDataLoader.layoutGrid[leftCar.attrs[1]][0] == 2 &&  
					(GameDataLoader.layoutGrid[leftCar.attrs[1]][13] == 3
					|| GameDataLoader.layoutGrid[leftCar.attrs[1]][13] == 0)) {
						
					CombatEngine.state = 1;
				}
				
				if(GameDataLoader.layoutGrid[rightCar.attrs[1]][0] != 2 &&
					GameDataLoader.layoutGrid[rightCar.attrs[1]][19] > 0) {
					
					CombatEngine.state = 1;
				}
				
				if(GameDataLoader.layoutGrid[leftCar.attrs[1]][0] != 2 && 
					GameDataLoader.layoutGrid[leftCar.attrs[1]][19] > 0) {
					
					CombatEngine.state = 0;
				}
				
				if(rightCar.attrs[1] == 63) {
					CombatEngine.state = 1;
				}
				
				if(GameDataLoader.layoutGrid[leftCar.attrs[1]][0] == 7 
					|| GameDataLoader.layoutGrid[leftCar.attrs[1]][0] == 6) {
					
					CombatEngine.state = 0;
				}
				
				if(GameDataLoader.layoutGrid[rightCar.attrs[1]][0] == 7 
					|| GameDataLoader.layoutGrid[rightCar.attrs[1]][0] == 6) {
					
					CombatEngine.state = 1;
				}
			}
		}
		
		updateLayerScroll(scrollX, 0, steerAngleSmooth);
	}
	
	/**
	 * Ignored while a shake is running; value sets both the amplitude in pixels and the first
	 * direction.
	 */
	static void startShake(int value) {
		if(!shakeActive) {
			shakeStart = System.currentTimeMillis();
			shakeActive= true;
			shakeDirection = value;		
		}
	}

	static void addDelay(int value) {
		steerAngle += value;
	}
	
	private static void setSteerAngle(int value) {
		// Java's % keeps the sign, so -30 stays -30; updateScroll wraps it into range on its next
		// call.
		steerAngleSmooth = steerAngle = value % 360;
	}
	
	/**
	 * Sets target and position together so the camera jumps instead of easing.
	 */
	private static void setScroll(int value) {
		targetScroll = value;
		scrollX = value;
	}
	
	/**
	 * Draws tile layers 1 and up over a solid band for layer 0, then the footer, bubbles, cars and
	 * overlays. allowInput only decides whether the two cars are drawn.
	 */
	private static void drawTrack(Graphics graphics, boolean allowInput) {
		Graphics graphics2 = graphics;
		for(int layer = 1; layer < layerCount; layer++) {
			// clipRect intersects with the current clip, so it can only narrow it. The view is 176
			// x 163 from y 42, ending at 205.
			graphics2.clipRect(0, 42, 176, 163);
			
			byte[][] tileData = trackTiles[layer];
			Sprite sprite = tileLayers[layer];
			int x = layerScroll[layer];
			int y = layerY[layer];
			int vpY = layerTop[layer];
			
			int vpH = 163;
			int vpW = 176;
			int vpX = 0;
			
			int offX = x;
			// Tiles are 16 px. A start within 12 columns of the end resets the layer to column 0;
			// 11 columns fill 176 px, plus one for a partial tile.
			x = offX / 16;
			if(x > tileData.length - 1 - 12) {
				x = 0;
				offX = 0;
			}
			int xRight = offX + 176;
			xRight = xRight / 16;
			
			if(xRight >= tileData.length) {
				xRight = tileData.length - 1;
			}
			// At most 11 rows (0..10), 176 px, which covers the 163 px view.
			int rowLimit = 10;
			if(rowLimit >= tileData[0].length) {
				rowLimit = tileData[0].length - 1;
			}
			
			graphics2.getClipX();
			graphics2.getClipY();
			graphics2.getClipWidth();
			graphics2.getClipHeight();
			
			int loopStartX = x;
			for(int i = 0; i <= rowLimit; i++) {
				for(int column = loopStartX; column <= xRight; column++) {
					int currentColumn = column % tileData.length;
					if(currentColumn >= 0) {
						if(i >= 0) {
							byte tileId = tileData[currentColumn][i];
							if(tileId != -1) {
								int tileX = -offX + (column << 4);
								int tileY = -y + vpY + 42 + (i << 4);
								// Tile ids are signed bytes, so & 0xFF passes 128..254 on as
								// positive indices. A value of -1 (255) marks an empty cell and is
								// skipped above.
								sprite.drawTile(graphics2, tileId & 0xFF, tileX, tileY, 0);
							}
						}
					}
				}
			}
		}
		
		// The fill colour is packed as 0xRRGGBB from bonusRow entries 23, 24 and 25. The band is
		// layerHeight[0] tall and sits on the view bottom at y 205: 32 px covers 173..205.
		int fillColor = (GameDataLoader.bonusRow[23] << 16) + (GameDataLoader.bonusRow[24] << 8) + GameDataLoader.bonusRow[25];		
		graphics2.setColor(fillColor);
		int fillHeight = layerHeight[0];
		graphics2.fillRect(0, 205 - fillHeight, 176, fillHeight);
		graphics2.clipRect(0, 42, 176, 163);
		
		GameEngine.drawFooter(graphics);
		GameEngine.drawDividers(graphics, true);
		
		if(allowInput) {
			if(CombatEngine.state == 0) {
				if(rightCar != null) {
					rightCar.draw(graphics);
				}
				if(leftCar != null) {
					leftCar.draw(graphics);
				} 
			} else {
				if(leftCar != null) {
					leftCar.draw(graphics);
				} 
				if(rightCar != null) {
					rightCar.draw(graphics);
				}
			}
		}
		
		// The result banner shows after 1.8 s, or at once in modes 5 and 6. Mode 6 judges by the
		// player's remaining attrs[14], other modes by playerLeading().
		if(activeState == 70) {
			
			if(System.currentTimeMillis() > stateTimer + 1800L || gameMode == 5 || gameMode == 6) {
				int frame, textId;
				if(gameMode != 6 && playerLeading() || gameMode == 6 && playerCar.attrs[14] > 0) {
					frame = 46;
					textId = 42;
				} else {
					frame = 47;
					textId = 43;
				}

				int attackX = ByteCodec.anchorX(97, frame, 0);
				int attackY = ByteCodec.anchorY(97, frame, 0);
				GameEngine.sprites[97].draw(graphics, frame, bannerX, 0, 0);
				GameEngine.uiSprites[0].setPalette(0);
				ByteCodec.drawText(graphics, GameEngine.uiSprites, null, 9, textId, 0, attackX + bannerX, attackY, 8);
			}
		}
		
		if(activeState != 61) {
			GameEngine.drawOverlays(graphics);
			GameEngine.drawBubbles(graphics);
		}		
	}
	
	/**
	 * Builds the layer arrays from trackData for each of the six layers whose layerFlags entry is
	 * above -1. Layer 0 is the main layer that the camera scroll is clamped to.
	 */
	static void loadTracks() {
		int count = 0;
		for(int i = 0; i < 6; i++) {
			if(GameDataLoader.extraRow[i + 0] > -1) {
				count++;
			} 
		}
		
		trackTiles = new byte[count][][];
		tileLayers = new Sprite[count];
		layerScroll = new int[count];
		layerY = new int[count];
		layerLastScroll = new int[count];
		layerTop = new int[count];
		layerWidth = new int[count];
		layerHeight = new int[count];
		// 30 item slots per layer, with -1 meaning empty.
		layerItems = new int[count][30];
		for(int d = 0; d < count; d++) {
			for(int f = 0; f < 30; f++) {
				layerItems[d][f] = -1;
			}
		}
		
		for(int ii = 0; ii < 6; ii++) {
			if(GameDataLoader.extraRow[ii + 0] > -1) {
				byte[][] tileData = trackData[layerCount];
				// Layer i uses sprite 58 + i; resetRace releases the same slots.
				Sprite sprite = GameEngine.sprites[ii + 58];
				boolean main = ii == 0;
				int k2 = layerCount;
				int width = tileData.length << 4;
				// The main layer counts as 32 px tall whatever its row count. layerWidth holds the
				// scroll range: 40 columns give 640 - 176 = 464.
				int height = main ? 32 : tileData[0].length << 4;
				layerWidth[k2] = width - 176;
				layerHeight[k2] = height;
				mainLayerIndex = main ? k2 : mainLayerIndex;
				trackTiles[k2] = tileData;
				tileLayers[k2] = sprite;
				// Layers stack upward. Layer 0's top is 163 minus its height, which puts its
				// bottom on the view bottom, and each next layer sits directly above the previous
				// one.
				layerTop[k2] = k2 > 0 ? layerTop[k2 -1] - height : 163 - height;
				layerLastScroll[k2] = -1;
				layerCount++;
			}
		}
		
		// The tile data now lives in trackTiles, so only the trackData slots are cleared, and
		// tileSet goes back to 0.
		for(int k = 0; k < layerCount; k++) {
			trackData[k] = null;
		}
		tileSet = 0;
		System.gc();		
	}
	
	static void updateLayerScroll(int scrollX, int y, int angle) {
		for(int layer = 0; layer < layerCount; layer++) {
			// Parallax ratio of the main scroll range to this layer's. A layer exactly 176 px wide
			// has a range of 0, which becomes the divisor.
			int percent = ByteCodec.fixedDiv(layerWidth[mainLayerIndex], layerWidth[layer]);
			layerScroll[layer] = 0;
			if(layer > 0) {
				// Layers other than 0 also turn with the angle, so 360 degrees moves one full
				// layer width. 90 degrees on a 640 px layer is 160 px.
				layerScroll[layer] -= (layerWidth[layer] + 176) * angle / 360;
			}
			layerScroll[layer] += ByteCodec.fixedMul(percent, scrollX << 8) >> 8;
			layerY[layer] = y;
			// Wraps into [0, full width]: -100 on a 640 px layer becomes 540. An exact multiple
			// gives the full width itself, which the strict > below keeps.
			if(layerScroll[layer] < 0) {
				layerScroll[layer] = layerWidth[layer] + 176 + layerScroll[layer] % (layerWidth[layer] + 176);
			}
			
			if(layerScroll[layer] > layerWidth[layer] + 176) {
				layerScroll[layer] = layerScroll[layer] % (layerWidth[layer] + 176);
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
	 * Runs the state-61 recovery mini-game. A change of pendingState runs its entry actions once,
	 * then screenState gets its per-frame work. runStateMachine reads screenState 99 as the end
	 * and finishedFlag as success.
	 */
	public static void updateState() {
		GameEngine.resetShake();
		if(pendingState != screenState) {
			switch(pendingState) {
				case 0:
					nitroGauge = 0;
					peakGauge = 0;
					finishing = false;
					finishTimer = 500;
					
					GameEngine.effects[1].setPosition(playerCar.effect.x >> 8, playerCar.effect.y >> 8);
					if(gameMode != 2)
						GameEngine.effects[1].setAnim(GameDataLoader.layoutGrid[playerCar.attrs[1]][30]);
					else 
						GameEngine.effects[1].setAnim(GameDataLoader.layoutGrid[42][30]);

					GameEngine.effects[66].setPosition(ByteCodec.anchorX(102, 27, 1), ByteCodec.anchorY(102, 27, 1));
					GameEngine.effects[66].setAnim(2, -1);
					// The countdown starts at 10000 and decayTimer(..., 2) takes off half of each
					// frame's time, so it runs out after about 20 s of play.
					snapshotTimer = 10000L;
					break;
				default:
					break;
				case 1:
					countdownMs = 1000;
					GameEngine.startFadeIn(1000, 0, 35, 176, 170);
					break;
				case 2:					
					GameEngine.stopFade();
					countdownMs = 1000;
					int variation = ByteCodec.randomInt() % 2 == 0 ? 1: -1;
					// Random sign times speedSetting[difficulty], shifted 8. Difficulty 1 gives
					// ±12800, and startOffset and savedSteer become ±25.
					opponentStartPct = variation * speedSetting[GameEngine.difficulty] << 8;
					cameraHeight = ByteCodec.offsetY(90 + ByteCodec.offsetY(opponentStartPct >>8 >>3));
					
					startOffset = savedSteer = (opponentStartPct >>8) >>1;
					setScroll(300);
					setSteerAngle(savedSteer);
					GameEngine.effects[60].setAnim(0, -1);
					GameEngine.effects[60].setPosition(ByteCodec.anchorX(102, 28, 1), ByteCodec.anchorY(102, 28, 1));
					break;
					
				case 99:					
					ByteCodec.stopSounds();
					break;
			}
			screenState = pendingState;
		}
		
		switch(screenState) {
			case 0:
				GameEngine.effects[66].update(GameEngine.frameDelta);
				
				// Each frame with a key in mask 0x4020 held adds gaugeGain[difficulty], shifted 8.
				// peakGauge only rises while the gauge is fed.
				if((GameEngine.keysPressed & 0x4020) != 0) {
					nitroGauge += gaugeGain[GameEngine.difficulty] << 8;
					if(nitroGauge > peakGauge) {
						peakGauge = nitroGauge;
					}
				}
				// Drain is per second, scaled by frame time. Difficulty 2 at 50 ms removes 8 * 50
				// << 8 / 1000 = 102, about 0.4 of a unit.
				int drainRate = gaugeDrain[GameEngine.difficulty] * (int) GameEngine.frameDelta << 8;
				drainRate /= 1000;
				nitroGauge -= drainRate;

				if(nitroGauge < 0) {
					nitroGauge = 0;
				}
				// 25600 is 100 units shifted 8; reaching it also pins peakGauge there.
				if(nitroGauge > 25600) {
					nitroGauge = 25600;
					peakGauge = 25600;
				}

				// The meter shows the peak reached, not the current value.
				GameEngine.effects[1].setValue(peakGauge >> 8, true);

				// On a timeout without reaching the goal, the player's attrs[14] is set to 0 and
				// the game ends at 99 with finishedFlag false. runStateMachine takes that as a
				// failed attempt.
				if (snapshotTimer < 0L && !finishedFlag) {
					finishedFlag = false;
					playerCar.attrs[14] = 0;
					CombatEngine.updateTileOverlay(playerCar);
					pendingState = 99;
				} else {
					if (finishing && (finishTimer -= GameEngine.frameDelta) <= 0) {
						pendingState = 99;
					}
					// Reaching gaugeGoal[gaugeLevel] (50, 75 or 95 units by attempt) marks
					// success; 99 follows once finishTimer's 500 ms have run.
					if (!finishing && nitroGauge >= gaugeGoal[gaugeLevel] << 8) {
						finishing = true;
						finishedFlag = true;
						CombatEngine.queueTarget(playerCar, 0);
						GameEngine.effects[66].setAnim(3, 0);
						ByteCodec.stopSounds();
					}
				}
				opponentCar.update();
				snapshotTimer = decayTimer(snapshotTimer, 2);
				break;
			case 1:
				countdownMs -= GameEngine.frameDelta;
				if(countdownMs < 0) {
					pendingState = 2;
				}
				snapshotTimer = decayTimer(snapshotTimer, 2);
				break;
			case 2:
				countdownMs -= GameEngine.frameDelta;
				// cameraHeight moves from 110 to 90 over the 1000 ms countdown: 500 ms left gives
				// 100. The clamp holds it at 90 once the countdown goes negative.
				cameraHeight = 110 + -20 * (1000 - countdownMs) / 1000;
				if(cameraHeight < 90) cameraHeight = 90;
				if(countdownMs < 0) {
					GameEngine.stopFade();
					pendingState = 10;
				}
				
				// The camera is held at 300 and at the entry angle on every frame of this state.
				setScroll(300);
				setSteerAngle(savedSteer);
				updateLayerScroll(scrollX, 0, steerAngle);
				snapshotTimer = decayTimer(snapshotTimer, 2);
				break;
			case 10:
				snapshotTimer = decayTimer(snapshotTimer, 2);
				break;
			default:
				break;
		}
	}
	
	public static void drawState(Graphics graphics) {
		switch(screenState) {

			case 0: {
				Graphics graphics2 = graphics;
				drawTrack(graphics, false);
				opponentCar.draw(graphics2);
				GameEngine.effects[1].draw(graphics2);

				// The meter is 120 px tall for 100 units: 50 units gives 60 px. The clip shows
				// only that much of the full bar, growing upward from the anchor.
				int value = (nitroGauge >> 8) * 120 / 100;
				GameEngine.sprites[102].drawAnim(11, ByteCodec.anchorX(102, 27, 0), ByteCodec.anchorY(102, 27, 0), 0);
				graphics2.setClip(ByteCodec.anchorX(102, 27, 0), ByteCodec.anchorY(102, 27, 0) - value, 8, value + 1);
				GameEngine.sprites[102].drawAnim(13, ByteCodec.anchorX(102, 27, 0), ByteCodec.anchorY(102, 27, 0), 0);
				graphics2.setClip(0, 0, 176, 220);
			
				// The goal marker uses the same scale: a goal of 75 sits 90 px up.
				int value2 = gaugeGoal[gaugeLevel] * 120 / 100;
				GameEngine.sprites[102].drawAnim(14, ByteCodec.anchorX(102, 27, 0), ByteCodec.anchorY(102, 27, 0) - value2, 0);
			
				GameEngine.sprites[102].drawAnim(10, ByteCodec.anchorX(102, 27, 0), ByteCodec.anchorY(102, 27, 0), 0);
				GameEngine.sprites[102].drawAnim(12, ByteCodec.anchorX(102, 27, 0), ByteCodec.anchorY(102, 27, 0) - value, 0);
				GameEngine.sprites[102].drawAnim(15, ByteCodec.anchorX(102, 27, 0), ByteCodec.anchorY(102, 27, 0) - value, 0);
				GameEngine.effects[66].draw(graphics2);
			}
			break;
			case 1: {
				drawTrack(graphics, false);
				GameEngine.effects[1].draw(graphics);
				break;
			}
			case 2: {
				drawTrack(graphics, false);

				// Shows the fraction of the current second as 1..100. A snapshotTimer of 7350
				// gives 100 - 35 = 65.
				int value = 100 - ((int) snapshotTimer - ((int) snapshotTimer / 1000) * 1000) / 10;
				GameEngine.effects[60].setValue(value, true);
				GameEngine.effects[60].draw(graphics);

				graphics.setColor(0);

				int top = ByteCodec.offsetY(cameraHeight);
				graphics.fillRect(0, 0, 176, top);

				int bottom = ByteCodec.offsetY(220 - cameraHeight);
				graphics.fillRect(0, bottom, 176, ByteCodec.offsetY(cameraHeight));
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
		long frame = GameEngine.frameDelta;
		long d = timer -= frame / step;
		return d;
	}

	/**
	 * Shows 10 minus the whole seconds left: 7500 shows 3, so the figure climbs as the timer
	 * falls.
	 */
	private static void drawCountdown(Graphics graphics, long value) {
		GameEngine.uiSprites[0].setPalette(0);
		GameEngine.uiSprites[0].drawString(graphics, "" + (10 - (int) value / 1000), 88, 61, 3);
	}
	
	/**
	 * Starts a new match. gameMode 8 enters at state 10 and all others at 20. leftCar and rightCar
	 * are the aliases that updateScroll and drawTrack use for draw order.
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
		BattleState.raceRound = 0;
		roundDisplayStep = 0;
		playerAttempts = attemptCount = 0;
		opponentRetries = opponentAttempts = 0;
		tipShown = roundActive = false;
		GameEngine.nextState = -1;
		GameEngine.resetShake();
		leftCar = playerCar;
		rightCar = opponentCar;		
		CombatEngine.initializeLevel(playerCar);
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
		int i1;
		// A pending restartRequested or unlockAll ends the race early, but only once it is under
		// way (state 40 and later) and not in the listed result or follow-up states.
		// restartRequested sets the opponent's attrs[14] to 0 and unlockAll the player's.
		if((GameEngine.restartRequested || GameEngine.unlockAll) && activeState >= 40 && nextState != 999 && activeState != 70 && activeState != 80 && activeState != 81 && activeState != 100 && activeState != 101 && activeState != 90 && activeState != 91)
		{
			if(BattleState.gameMode != 4 && BattleState.gameMode != 5 || BattleState.gameMode == 4 && BattleState.checkpointIndex == BattleState.trackMarkers[0].length-1 || BattleState.gameMode == 6 && 0 == BattleState.boostZones[0].length) {
				BattleState.roundActive = true;
			}
			if(GameEngine.restartRequested) {
				BattleState.opponentCar.attrs[14] = 0;
			} else if(GameEngine.unlockAll)
			{
				BattleState.playerCar.attrs[14] = 0;
			}
			// Modes 4 and 5 do not jump to the results screen here.
			if(BattleState.gameMode != 4 && BattleState.gameMode != 5) {
				nextState = 70;
			}
		}
		
		if(nextState != BattleState.activeState) {
			switch(nextState) {
				case 20: 
					setupRaceStart();
					break;
					
				case 30: 
					prepareStart();
					break;
					
				case 31: 
					beginAcceleration();
					break;
					
				case 32: 
					beginCoasting();
					break;
					
				case 33: {
					cameraMode = 2;
					if(gameMode != 4 && gameMode != 5 && gameMode != 6) {
						GameEngine.effects[54].setAnim(0 + raceRound, 0);
					}

					playerCar.effect.setAnim(0, 0);
					opponentCar.effect.setAnim(0, 0);
					if(raceRound > 0 || restartRequested) {

						restartRequested = false;
						playerCar.attrs[3] = startLine - playerCar.attrs[19] * playerCar.attrs[29];
						opponentCar.attrs[3] = startLine - opponentCar.attrs[19] * opponentCar.attrs[29];

						GameEngine.stopFade();
						GameEngine.startFadeOut(300);
						setScroll((playerCar.attrs[3] + opponentCar.attrs[3] >> 1) - 88);
						setSteerAngle(0);
						stateTimer = 2000L;
					}
				break;
				}
				case 40: 
					startRaceStage();
					firstRun = true;
					break;
					
				case 50: 
					prepareIntro();
					break;
					
				case 51: 
					prepareResultPose();
					break;
					
				case 60: 
					pickWinnerPose();
					break;
					
				case 61: {
					// In gameMode 2 the whole race setup runs in order at once, so the recovery
					// mini-game starts from a normal race state.
					if(BattleState.gameMode == 2) {
						BattleState.setupRaceStart();
						BattleState.prepareStart();
						BattleState.beginAcceleration();
						BattleState.beginCoasting();
						BattleState.startRaceStage();
						BattleState.prepareIntro();
						BattleState.prepareResultPose();
						BattleState.pickWinnerPose();
						BattleState.updateScroll(playerCar, opponentCar);
						BattleState.playerCar.effect.setAnim(49, 0);
					}
					
					stateTimer = System.currentTimeMillis();					
					// Post-increment: gaugeLevel takes the count before this attempt, so the first
					// try needs gaugeGoal[0] = 50 units and the third needs 95.
					i1 = attemptCount ++;
					finishedFlag = false;
					savedScroll = scrollX;
					savedSteerSmooth = steerAngleSmooth;
					gaugeLevel = i1;
					// A screenState of -1 never equals pendingState 0, so updateState runs the
					// state-0 entry actions again even though an earlier attempt already passed
					// through 0.
					screenState = -1;
					pendingState = 0;
					playerAttempts++;					
					break;
				}
					
				case 62: {
					short anim = GameDataLoader.layoutGrid[opponentCar.attrs[1]][30];
					opponentCar.effect.setAnim(anim, 0);
					stateTimer = 0L;
					retryTimer = 10000L;
					// retryFrameLimit is a random frame of the recovery animation. retryDelay is a
					// remainder of half of retryTimer, below 5000 ms.
					retryFrameLimit = ByteCodec.randomInt() % opponentCar.effect.sprite.frameLength(anim);
					retryDelay = ByteCodec.randomInt() % (int) (retryTimer / 2L);
					break;
				}
					
				case 63: 
					opponentCar.effect.setAnim(GameDataLoader.layoutGrid[opponentCar.attrs[1]][30], 0);
					stateTimer = 0L;					
					if(gameMode == 3) {
						opponentCar.attrs[14] = GameDataLoader.cellGrid[opponentCar.attrs[9]][26];
						opponentCar.attrs[12] = GameDataLoader.cellGrid[opponentCar.attrs[9]][26];
						opponentCar.attrs[15] = GameDataLoader.cellGrid[opponentCar.attrs[9]][27];
						opponentCar.attrs[13] = GameDataLoader.cellGrid[opponentCar.attrs[9]][27];
					}
					retryTimer = 10000L;
					retryDelay = ByteCodec.randomInt() % (int) (retryTimer / 3L);
					retryFrameLimit = opponentCar.effect.sprite.frameLength(opponentCar.effect.anim);
					break;
					
				case 64: 
					stateTimer = System.currentTimeMillis();
					koShakeDone = false;
					GameEngine.stopFade();
					recordRound(BattleState.raceRound);
					// Integer percentages of attrs[14] against attrs[10]: 37 of 80 gives 46.
					// attrs[10] must be non-zero for both cars. The camera follows the opponent
					// only when the player is strictly ahead.
					if(playerCar.attrs[14]*100 / playerCar.attrs[10] 
						> opponentCar.attrs[14]*100 / opponentCar.attrs[10]) {
						
						cameraMode = 1;
					} else {
						cameraMode = 0;
					}
					GameEngine.effects[54].setPosition(88, 81);
					GameEngine.effects[54].setAnim(6, 0);
					break;
					
				case 70: {
					tipShown = false;
					playerCar.attrs[3] = startLine - playerCar.attrs[19] * playerCar.attrs[29];
					opponentCar.attrs[3] = startLine - opponentCar.attrs[19] * opponentCar.attrs[29];
					GameEngine.stopFade();
					GameEngine.startFadeOut(300);
					setScroll((playerCar.attrs[3] + opponentCar.attrs[3] >> 1) - 88);
					setSteerAngle(0);
					stateTimer = System.currentTimeMillis();
					panelX = -80;
					panelY = 110;
					roundActive = true;
					playerCar.effect.setAnim(0);
					opponentCar.effect.setAnim(0);

					// restartRequested awards the player 10 per round and 40 in total; unlockAll
					// gives the same to the opponent. attrs[18] follows the same split.
					updateScroll(playerCar, opponentCar);
					if(GameEngine.restartRequested || GameEngine.unlockAll) {
						for(i1 = 0; i1 < 4; i1++) {
							scoreTable[0][i1] = GameEngine.restartRequested ? 10 : 0;
							scoreTable[1][i1] = GameEngine.restartRequested ? 0: 10;
						}
						scoreTable[0][4] = GameEngine.restartRequested ? 40 : 0;
						scoreTable[1][4] = GameEngine.restartRequested ? 0: 40;
						playerCar.attrs[18] = GameEngine.restartRequested ? 100 : 0;
						opponentCar.attrs[18] = GameEngine.restartRequested ? 0: 100;
					} else {
						// Negative round scores (-1 marks an emptied gauge) are left out of the
						// totals. The totals in column 4 are cleared only at round 0 in
						// setupRaceStart.
						for(i1 = 0; i1 < 4; i1++) {
							if(scoreTable[0][i1] >= 0) {
								scoreTable[0][4] += scoreTable[0][i1];
							}
							if(scoreTable[1][i1]>= 0) {
								scoreTable[1][4] += scoreTable[1][i1];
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
					bannerX = -startLine;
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
					paused = false;
					break;
				}
					
				case 999: 
					resetRace();
					break;

				default:
					break;
			}
			activeState = nextState;
			MenuNav.dirtyStatic = true;
		}
		
		switch(BattleState.activeState) {
			
			case 20: {
				// Key 0x8000 skips the intro. Round 0 goes to the drive-in (30), later rounds
				// straight to 33.
				if(GameEngine.isKeyDown(0x00008000)) {
					ByteCodec.stopSounds();
					nextState = raceRound == 0 ? 30 : 33;
					restartRequested = true;
				}
				stateTimer -= GameEngine.frameDelta;
				updateScroll(null, null);
				
				// Uses the same easing factor as updateScroll. i2 is frame time over 41 ms,
				// shifted 8, so 256 at 41 ms. Effect 57 eases in from -176 towards 0, and
				// steerAngle loses frameDelta / 41 whole degrees.
				i1 = ((int) GameEngine.frameDelta) - 0x29 << 8;
				i1 = ByteCodec.fixedDiv(i1, 0x3b00);				
				i1 = 0x7D00 + ByteCodec.fixedMul(0x00007D00, i1);
				int i2 = ByteCodec.fixedDiv((int) GameEngine.frameDelta << 8, 0x2900);
				
				if(GameEngine.effects[57].x < 0) {
					GameEngine.effects[57].x += ByteCodec.fixedMul(-GameEngine.effects[57].x << 8, ByteCodec.fixedDiv(i1, 0x3e800)) >> 8;
					if(GameEngine.effects[57].x > 0) {
						GameEngine.effects[57].x = 0;
					} 
				} 				
				GameEngine.effects[57].x += i2 >> 1;
				steerAngle -= i2 >> 8;
				
				// Flashes once, 300 ms before the intro ends; screenFlash keeps it from
				// restarting.
				if(stateTimer < 300L && !GameEngine.screenFlash) {
					GameEngine.setFlashTime(300);
				}
				
				if(stateTimer <= 0L) {
					nextState = raceRound == 0 ? 30 : 33;
				}
				updateCarsHud();
				break;
			} // case 20
			
			case 30 : {
				if(gameMode != 4 && gameMode != 5 && gameMode != 6) {
					GameEngine.effects[54].update(GameEngine.frameDelta);	
				}
					
				// The cars close at frameDelta / 10 px each per frame (100 px/s) until the gap is
				// under 1.5 attrs[29]: 60 px when attrs[29] is 40.
				playerCar.attrs[3] += (int) (GameEngine.frameDelta / 10L);
				opponentCar.attrs[3] -= (int) (GameEngine.frameDelta / 10L);
				
				playerCar.effect.update(GameEngine.frameDelta);
				opponentCar.effect.update(GameEngine.frameDelta);				
				updateScroll(playerCar, opponentCar);

				if(opponentCar.attrs[3] - playerCar.attrs[3] < playerCar.attrs[29] + (playerCar.attrs[29] >> 1)) {
					nextState = 31;
				}
				break;				
			} // case 30

			case 31 : {
				if(gameMode != 4 && gameMode != 5 && gameMode != 6) {
					GameEngine.effects[54].update(GameEngine.frameDelta);
				}					
				playerCar.effect.update(GameEngine.frameDelta);
				opponentCar.effect.update(GameEngine.frameDelta);
				
				if(playerCar.effect.isDone()) {
					nextState = 32;
				}				
				break;
			} // case 31
			
			case 32 : {
				if(gameMode != 4 && gameMode != 5 && gameMode != 6) {
					GameEngine.effects[54].update(GameEngine.frameDelta);
				}
				
				// The cars back off at frameDelta / 8 px until the player reaches its start
				// position; the opponent mirrors it without a check of its own.
				if(playerCar.attrs[3] > startLine - playerCar.attrs[19] * playerCar.attrs[29]) {
					playerCar.attrs[3] -= (int) (GameEngine.frameDelta >> 3);
					opponentCar.attrs[3] += (int) (GameEngine.frameDelta >> 3);
				} else if(playerCar.effect.anim != 0) {
					playerCar.effect.setAnim(0);
					opponentCar.effect.setAnim(0);
				}
				
				playerCar.effect.update(GameEngine.frameDelta);
				opponentCar.effect.update(GameEngine.frameDelta);
				updateScroll(playerCar, opponentCar);
				
				// Outside modes 4-6, the round banner (effect 54) must also have finished.
				if (gameMode != 4 && gameMode != 5 && gameMode != 6) {
					if (playerCar.attrs[3] <= startLine - playerCar.attrs[19] * playerCar.attrs[29] && GameEngine.effects[54].isDone()) {
						nextState = 40;
					}
				} else {
					if (playerCar.attrs[3] <= startLine - playerCar.attrs[19] * playerCar.attrs[29]) {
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
				playerCar.effect.update(GameEngine.frameDelta);
				opponentCar.effect.update(GameEngine.frameDelta);
				
				updateScroll(playerCar, opponentCar);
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
				
				updateScroll(playerCar, opponentCar);

				raceClock += (int) GameEngine.frameDelta;
				// Time runs down in every mode but 3 and 4; mode 4 counts up.
				if(gameMode != 3 && gameMode != 4) {
					raceTimeLeft = raceTimeLeft - GameEngine.frameDelta;
				}
				if(gameMode == 4) {
					raceTimeLeft = raceTimeLeft + GameEngine.frameDelta;
				}

				// One beep each time the time left, less 1 s, falls under the next of 10, 5, 4, 3,
				// 2 and 1 s. Modes 4-6 stay silent.
				if (timeWarningIndex < checkpointTimes.length &&
					checkpointTimes[timeWarningIndex] > raceTimeLeft - (long) 1000 && gameMode != 4 && gameMode != 5 && gameMode != 6) {
					timeWarningIndex++;
					ByteCodec.playSound(10);
				}
				
				// Plays on every frame while time is negative.
				if(raceTimeLeft < 0L) {
					ByteCodec.playSound(9);
				}
				
				if (playerCar.attrs[1] == 62 || playerCar.attrs[1] == 63) {
					GameEngine.effects[76].update(GameEngine.frameDelta);
				}
				
				if(stewardTimer >= 0L) {
					stewardTimer -= GameEngine.frameDelta;
					// The steward figure rises by stewardTimer / 128 px per frame: 7 px at 1000
					// ms, slowing towards 0.
					stewardY  = (int) (stewardY - (stewardTimer >> 7));
				}
				
				// addPenalty sets stewardShown; here it becomes a 1 s pop-up at (88, 100).
				if(gameMode == 6) {
					if (stewardShown) {
						stewardShown = false;
						stewardTimer = 1000L;
						stewardX = 88;
						stewardY = 100;
					}					
				}
				
				if(playerCar != null) {
					playerCar.update();
					// Three or more on attrs[35] ends the race at once; the round is recorded
					// before leaving for the results.
					if(playerCar.attrs[35] >= 3) {
						recordRound(raceRound);
						nextState = 70;
					}
				}
				
				if(opponentCar != null) {
					opponentCar.update();
					if(opponentCar.attrs[35] >= 3) {
						recordRound(raceRound);
						nextState = 70;
					}
				}
				
				// Either gauge running empty sends both cars into mode 1 and on to state 60. Being
				// later, this overrides a move to 70 set above in the same frame.
				if(opponentCar != null && (CombatEngine.isGaugeEmpty(opponentCar) || CombatEngine.isGaugeEmpty(playerCar))) {
					CombatEngine.setMode(playerCar, 1);
					CombatEngine.setMode(opponentCar, 1);
					stateTimer = System.currentTimeMillis();
					nextState = 60;
				}
				
				// When time is up, cars closer than two attrs[29] are first pushed apart in 50;
				// otherwise they go straight to 51. This check comes last, so it overrides any
				// nextState set above.
				if(raceTimeLeft <= 0L && gameMode != 6 && gameMode != 5) {
					resultShown = false;
					stateTimer = System.currentTimeMillis();
					if(opponentCar.attrs[3] - playerCar.attrs[3] < playerCar.attrs[29] << 1) {
						nextState = 50;
					} else {
						nextState = 51;
					}
				} else if(gameMode == 6) {
					// Mode 6 ends once stewardGauge reaches boostZones[0][0][1] (40). A 600 ms
					// sequence follows: a flash for the first 300 ms, a fade-out for the rest,
					// then the results. An introCarry of 0 means the sequence has not started.
					if(stewardGauge >= boostZones[0][0][1]) {
						if(introCarry == 0L) {
							introCarry = 600L;
						} else {
							introCarry = introCarry - GameEngine.frameDelta;
							if(introCarry >= 300L) {
								GameEngine.setFlashTime(300);
							} else if(introCarry < 300L && introCarry > 0L) {
								GameEngine.startFadeOut(300);
							} else {
								introCarry = 0L;
								nextState = 70;
							}						
						}
					}
				}	else if(gameMode == 5) {
					if(raceTimeLeft <= 0L) {
						nextState = 91;
					}
				}
				
				updateCarsHud();
				break;
			} // case 40
			
			case 50 : {
				GameEngine.effects[54].update(GameEngine.frameDelta);
				// The cars are pushed apart at 100 px/s until the gap reaches two attrs[29];
				// positions are clamped to 140 and 300.
				if(opponentCar.attrs[3] - playerCar.attrs[3] < playerCar.attrs[29] << 1) {				
					playerCar.attrs[3] -= GameEngine.frameDelta/10L;					
					opponentCar.attrs[3] += GameEngine.frameDelta/10L;
					playerCar.effect.update(GameEngine.frameDelta);
					opponentCar.effect.update(GameEngine.frameDelta);
					if(playerCar.attrs[3] < 140) {
						playerCar.attrs[3] = 140;
					}
					if(opponentCar.attrs[3] > 300) {
						opponentCar.attrs[3] = 300;
					}
				} else {
					nextState = 51;
				}
				updateScroll(playerCar, opponentCar);				
				break;
			} // case 50
			
			case 51 : {
				// stateTimer is a countdown here, set to 2000 by prepareResultPose. Four rounds
				// are played (raceRound 0-3).
				if(stateTimer > 300L) {
					GameEngine.effects[54].update(GameEngine.frameDelta);
				} 				
				if(stateTimer <= 300L && !GameEngine.screenFlash && raceRound < 3) {
					GameEngine.setFlashTime(300);
				}
				
				playerCar.effect.update(GameEngine.frameDelta);
				opponentCar.effect.update(GameEngine.frameDelta);				
				updateScroll(playerCar, opponentCar);
				
				// Waits for both the timer and the player's pose to finish.
				if(stateTimer <= 0L && playerCar.effect.isDone()) {
					stateTimer = System.currentTimeMillis();
					if(++raceRound < 4) {
						nextState = 20;
					} else {
						nextState = 70;
					}
				}
				
				stateTimer = stateTimer - GameEngine.frameDelta;				
				break;
			} // case 51

			case 60 : {
				updateScroll(playerCar, opponentCar);
				if(playerCar != null) {
					CombatEngine.advance(playerCar);
				}
				if(opponentCar != null) {
					CombatEngine.advance(opponentCar);
				}
				if(System.currentTimeMillis() - stateTimer > 2000L) {
					ByteCodec.playSound(14);
					if(CombatEngine.isGaugeEmpty(playerCar)) {
						// The player gets at most three recovery attempts (attemptCount 0, 1 and
						// 2); the fourth emptied gauge goes to the knockout. This also keeps
						// gaugeLevel within gaugeGoal.
						nextState = attemptCount < 3 ? 61 : 64;
						break;
					}
					if(gameMode != 4) {
						// Modes 3 and 6 always let the opponent recover. Mode 6 first restores its
						// attrs[12..15] from cellGrid columns 26 and 27. Mode 4 never grants a
						// recovery.
						if(gameMode == 3 || gameMode == 6) {
							nextState = 63;
							if(gameMode == 6) {
								opponentCar.attrs[14] = GameDataLoader.cellGrid[opponentCar.attrs[9]][26];
								opponentCar.attrs[12] = GameDataLoader.cellGrid[opponentCar.attrs[9]][26];
								opponentCar.attrs[15] = GameDataLoader.cellGrid[opponentCar.attrs[9]][27];
								opponentCar.attrs[13] = GameDataLoader.cellGrid[opponentCar.attrs[9]][27];
							}
							break;
						}
						// Opponent attempts are counted before the roll. Only attempts 1 and 2 get
						// a recovery chance: retryChance[difficulty][attempt - 1] plus five points
						// per bonus level, as a percentage. On difficulty 2 with bonus 1, the
						// first attempt succeeds when randomInt() % 100 < 55. A success goes to
						// 63, a failure to 62, and the third attempt onward goes to 64.
						if(opponentAttempts > 3) {
							opponentAttempts++;
							opponentRetries++;
						} else {
							opponentAttempts++;
							opponentRetries++;
							if(opponentAttempts < 3) {
								boolean retry;
								if(opponentAttempts <= 2) {
									int chance = retryChance[GameEngine.difficulty][opponentAttempts - 1]
										+ GameState.levelOf(GameState.levelForRating(GameDataLoader.cellGrid[opponentCar.stats[9]][26])) * 5;
									retry = ByteCodec.randomInt() % 100 < chance;
								} else {
									retry = false;
								}
								if(retry) {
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
				if((raceTimeLeft -= GameEngine.frameDelta) <= 0L) {
					raceTimeLeft = 0L;
				}
				// While the mini-game runs, the camera is pinned at startLine. At 99, the scroll
				// and angle saved on entry are restored.
				if(screenState != 99) {
					updateState();
					scrollX = startLine;
					targetScroll = startLine;
					break;
				}
				setScroll(savedScroll);
				setSteerAngle(savedSteerSmooth);
				if(gameMode != 2) {
					useStartGrid = false;
					// Success refills the player according to its attempt number and resumes the
					// race. Setting firstRun to false keeps the start sound from playing again.
					if(finishedFlag) {
						resetAttempts(true);
						CombatEngine.setMode(playerCar, 0);
						CombatEngine.setMode(opponentCar, 0);
						nextState = 40;
						firstRun = false;
						break;
					}
					nextState = 64;
					break;
				}
				resetRace();
				break;
			} // case 61

			case 62 : {
				updateScroll(playerCar, opponentCar);
				if((raceTimeLeft -= GameEngine.frameDelta) <= 0L) {
					raceTimeLeft = 0L;
				}
				// Failed recovery. After retryDelay, the opponent's animation plays up to
				// retryFrameLimit; then the tile overlay updates, and the knockout follows once
				// retryTimer runs out. stateTimer counts up here.
				if(stateTimer > retryDelay) {
					if(opponentCar.effect.frame < retryFrameLimit && opponentCar.effect.anim == GameDataLoader.layoutGrid[opponentCar.attrs[1]][30]) {
						CombatEngine.advance(opponentCar);
					} else {
						CombatEngine.updateTileOverlay(opponentCar);
						CombatEngine.advance(opponentCar);
						if(retryTimer <= 0L) {
							nextState = 64;
						}
					}
				}
				CombatEngine.advance(playerCar);
				retryTimer = decayTimer(retryTimer, 1);
				stateTimer += GameEngine.frameDelta;
				break;
			} // case 62

			case 63 : {
				if((raceTimeLeft -= GameEngine.frameDelta) <= 0L) {
					raceTimeLeft = 0L;
				}
				// Recovery succeeds when the animation ends or 10 s pass. The opponent is then
				// refilled according to its attempt count and the race resumes.
				if(stateTimer < 10000L && !opponentCar.effect.isDone()) {
					if(stateTimer > retryDelay) {
						CombatEngine.advance(opponentCar);
					}
				} else {
					resetAttempts(false);
					useStartGrid = false;
					CombatEngine.setMode(playerCar, 0);
					CombatEngine.setMode(opponentCar, 0);
					CombatEngine.queueTarget(opponentCar, opponentCar.attrs[7]);
					nextState = 40;
					CombatEngine.advance(opponentCar);
				}
				CombatEngine.advance(playerCar);
				retryTimer = decayTimer(retryTimer, 1);
				stateTimer += GameEngine.frameDelta;
				break;
			} // case 63

			case 64 : {
				updateScroll(playerCar, opponentCar);
				if((raceTimeLeft -= GameEngine.frameDelta) <= 0L) {
					raceTimeLeft = 0L;
				}
				if(playerCar != null) {
					playerCar.effect.update(GameEngine.frameDelta);
				}
				if(opponentCar != null) {
					opponentCar.effect.update(GameEngine.frameDelta);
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
					cameraMode = opponentCar.attrs[14] <= 0 ? 0 : 1;
				}
				if(System.currentTimeMillis() - stateTimer > 1700L) {
					GameEngine.setFlashTime(300);
				}
				if(System.currentTimeMillis() - stateTimer > 2000L) {
					cameraMode = 0;
					if(gameMode != 4 && gameMode != 5) {
						nextState = 70;
						break;
					}
					if(gameMode == 4) {
						// In mode 4, a player ahead on percentage moves to the next checkpoint
						// (80). At the last checkpoint, checkpointIndex passes the end and 81
						// follows; a player behind also goes to 81.
						if(playerCar.attrs[14] * 100 / playerCar.attrs[10] > opponentCar.attrs[14] * 100 / opponentCar.attrs[10]) {
							if(checkpointIndex < trackMarkers[0].length - 1) {
								nextState = 80;
								break;
							}
							checkpointIndex++;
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
				// While paused, 0x8000 restarts the match from round 0 and 0x10000 resumes.
				if(BattleState.paused) {
					if(GameEngine.isKeyDown(0x00008000)) {
						BattleState.attemptCount = 0;
						BattleState.playerAttempts = 0;
						BattleState.opponentRetries = BattleState.opponentAttempts = 0;
						BattleState.raceRound = 0;
						roundDisplayStep = 0;
						BattleState.paused = false;
						nextState = 20;
					} else if(GameEngine.isKeyDown(0x00010000)) {
						BattleState.paused = false;
					}
				} else {
					// After 1.8 s (modes other than 4-6), or at once in mode 5, the winner gets a
					// victory pose not used recently and the loser an idle one. Once the cars are
					// posing, the banner eases towards 0.
					if((System.currentTimeMillis() > stateTimer + 1800L && gameMode != 4 && gameMode != 5 && gameMode != 6 || System.currentTimeMillis() > stateTimer && gameMode == 5)) {
						if(BattleState.playerCar.effect.anim == 0 && BattleState.opponentCar.effect.anim == 0) {
							if(BattleState.playerLeading()) {
								ByteCodec.playSound(3);
								BattleState.playerCar.effect.setAnim(BattleState.nextUniqueAnim(), 0);
								BattleState.opponentCar.effect.setAnim(BattleState.randomIdleAnim(), 0);
							} else {
								ByteCodec.playSound(4);
								BattleState.opponentCar.effect.setAnim(BattleState.nextUniqueAnim(), 0);
								BattleState.playerCar.effect.setAnim(BattleState.randomIdleAnim(), 0);
							}
						} else {
							BattleState.bannerX += -BattleState.bannerX/3;
						}
					}
					if(gameMode == 5 || gameMode == 6) {
						bannerX += -bannerX/3;
					}
					playerCar.effect.update(GameEngine.frameDelta);
					opponentCar.effect.update(GameEngine.frameDelta);
					// The panel eases towards x 88 during the first 500 ms, then snaps there; keys
					// are read only after that.
					if(System.currentTimeMillis() < stateTimer + 500L) {
						panelX += (88 - panelX) * GameEngine.frameDelta/128L;
					} else {
						panelX = 88;
						if(GameEngine.isKeyDown(0x00000001)) {
							BattleState.paused = true;
						} else if(GameEngine.isKeyDown(0x00008000) || GameEngine.isKeyDown(0x00004020)) {
							// Continue works only outside modes 4-6, once the banner has settled
							// within 2 px of 0. Mode 1 reports the match once.
							if(gameMode != 4 && gameMode != 5 && gameMode != 6 && -bannerX/3 == 0) {
								if(gameMode == 1 && !BattleState.tipShown) {
									GameState.finishRace(scoreTable, CombatEngine.isGaugeEmpty(opponentCar) || CombatEngine.isGaugeEmpty(playerCar));
									tipShown = true;
								}	
								BattleState.attemptCount = 0;
								BattleState.playerAttempts = 0;
								BattleState.opponentRetries = BattleState.opponentAttempts = 0;
								BattleState.raceRound = 0;								
								resetRace();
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
				drawTrack(g, false);
				g.setClip(0, 0, 176, 220);
				GameEngine.sprites[97].draw(g, 7, 0, 0, 0);
				GameEngine.effects[57].draw(g);
				if(!GameEngine.menuOpen) {
					GameEngine.drawHudButtons(1, 24, 1, 31, true);
				}
				break;
			} // case 20
			
			case 30 : {
				drawCountdownScreen(g);
				drawHint();
				break;
			}// case 30
			
			case 31 : {
				drawCountdownScreen(g);
				drawHint();
				break;
			}// case 31
			
			case 32 : {
				drawCountdownScreen(g);
				drawHint();
				break;
			} // case 32
			
			case 33 : {
				drawCountdownScreen(g);
				drawHint();
				break;
			} // case 33
			
			case 40 : {
				drawTrack(g, true);
				if(playerCar.attrs[1] == 62 || playerCar.attrs[1] == 63) {
					GameEngine.effects[76].draw(g);
				}
				if(gameMode == 6 && stewardTimer >= 0L) {
					GameEngine.uiSprites[0].setPalette(stewardColor);
					GameEngine.uiSprites[0].drawString(g, stewardDelta > 0 ? "+" + stewardDelta : "-" + -stewardDelta, stewardX,stewardY, 20);					
				}				
				
				// The screen repaints every tenth frame, or after a state change.
				if(++frameCounter % 10 == 0 || MenuNav.dirtyStatic) {
					MenuNav.paintScreen(g);
				}				
				drawHint();				
				break;				
			} // case 40
			
			case 50 : {
				drawTrack(g, true);
				MenuNav.paintScreen(g);				
				GameEngine.uiSprites[0].setPalette(0);
				ByteCodec.drawText(g, GameEngine.uiSprites, null, 9, raceRound < 3 ? 89 : 90, 0, 88, 50, 3);
				break;
			} // case 50
			
			case 51 : {
				drawTrack(g, true);
				MenuNav.paintScreen(g);
				// At round 3, the text is drawn once as for round 2. raceRound is restored before
				// returning, and roundDisplayStep stops this from repeating until resetRound.
				if(raceRound == 3 && roundDisplayStep == 0) {
					raceRound -= 1;
					roundDisplayStep++;
				}
				GameEngine.uiSprites[0].setPalette(0);
				ByteCodec.drawText(g, GameEngine.uiSprites, null, 9, raceRound < 3 ? 89 : 90, 0, 88, 50, 3);
				if(roundDisplayStep == 1) {
					raceRound++;
					roundDisplayStep++;
				}
				break;
			} // case 51
			
			case 60 : {
				drawTrack(g, true);
				MenuNav.paintScreen(g);
				drawHint();
				break;
			} // case 60
			
			case 61 : {
				// The track shows for the first 300 ms and the mini-game from 600 ms; neither is
				// drawn in between.
				if(System.currentTimeMillis() <= stateTimer + 300L) {
					drawTrack(g, true);
					MenuNav.paintScreen(g);
				}
				if(System.currentTimeMillis() > stateTimer + 600L) {
					drawState(g);
					MenuNav.paintScreen(g);					
					drawCountdown(g, snapshotTimer);
				}
				drawHint();
				break;
			} // case 61
			
			case 62 : {
				drawTrack(g, true);
				MenuNav.paintScreen(g);
				drawCountdown(g, retryTimer);
				drawHint();
				break;
			} // case 62
			
			case 63 : {
				drawTrack(g, true);
				MenuNav.paintScreen(g);				
				drawCountdown(g, retryTimer);
				drawHint();
				break;
			} // case 63
			
			case 64 : {
				drawTrack(g, true);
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
	 * Entry for each round: resets both cars, the timers and the camera. Scores are cleared only
	 * at round 0. useStartGrid is set before setupCar so the round-start refill applies.
	 */
	private static void setupRaceStart() {
		playerCar.effect.setAnim(0);
		playerCar.attrs[1] = 0;
		playerCar.attrs[2] = 0;
		opponentCar.effect.setAnim(0);
		opponentCar.attrs[1] = 0;
		opponentCar.attrs[2] = 0;
		FightState.targetId = -1;
		useStartGrid = true;
		GameEngine.effects[57].setAnim(0 + raceRound, 0);
		GameEngine.effects[57].setPosition(-176, 0);
		ByteCodec.playSound(5);
		cameraMode = 2;
		setScroll(startLine);
		setSteerAngle(0);
		GameEngine.stopFade();
		GameEngine.startFadeOut(300);
		if(raceRound == 0) {
			for(int i = 0; i <= 4; i++) {
				scoreTable[0][i] = 0;
				scoreTable[1][i] = 0;
			}
		}
		setupCar(playerCar);
		setupCar(opponentCar);	
		// 4 s of intro for state 20, and 60 s of race time.
		stateTimer = 4*1000L;
		raceTimeLeft = 60*1000L;
		timeWarningIndex = 0;
		introPending = true;
		playerCar.attrs[35] = 0;
		opponentCar.attrs[35] = 0;
	}
	
	private static void prepareStart() {
		cameraMode = 2;
		if(gameMode != 4 && gameMode != 5 && gameMode != 6) {
			GameEngine.effects[54].setAnim(0 + raceRound, 0);
		}
		// From round 1 on, or after a restart, the cars go back to their start positions; in round
		// 0 the positions from setupCar stand.
		if(raceRound > 0 || restartRequested) {
			restartRequested = false;
			playerCar.attrs[3] = startLine - playerCar.attrs[19] * playerCar.attrs[29];
			opponentCar.attrs[3] = startLine - opponentCar.attrs[19] * opponentCar.attrs[29];
			GameEngine.stopFade();
			GameEngine.startFadeOut(300);
			setScroll((playerCar.attrs[3] + opponentCar.attrs[3] >> 1) - 88);
			setSteerAngle(0);

			playerCar.effect.setAnim(23);
			opponentCar.effect.setAnim(23);
		}
		setScroll((playerCar.attrs[3] + opponentCar.attrs[3] >> 1) - 88);
		setSteerAngle(0);
	}
	
	private static void beginAcceleration() {
		playerCar.effect.setAnim(45, 0);
		opponentCar.effect.setAnim(45, 0);
	}
	
	private static void beginCoasting() {
		playerCar.effect.setAnim(26);
		opponentCar.effect.setAnim(26);
	}
	
	private static void drawCountdownScreen(Graphics graphics) {
		drawTrack(graphics, true);
		MenuNav.paintScreen(graphics);
		if(gameMode != 4 && gameMode != 5 && gameMode != 6) {			
			if(!GameEngine.effects[54].isDone()) {
				GameEngine.uiSprites[0].setPalette(0);	
			}		
			ByteCodec.drawText(graphics, GameEngine.uiSprites, null, 9,	raceRound == 0 ? 91 : 91 + raceRound, 0, 88, 50, 3);
		}
	}
	
	private static void startRaceStage() {
		// firstRun is false only on a return from a successful recovery, so the start sound plays
		// once per round start.
		if(firstRun) {
			ByteCodec.playSound(9);
		}
		
		playerCar.effect.setAnim(GameDataLoader.layoutGrid[0][1], GameDataLoader.layoutGrid[0][4]);
		opponentCar.effect.setAnim(GameDataLoader.layoutGrid[0][1], GameDataLoader.layoutGrid[0][4]);
		cameraMode = 0;
		resultShown = false;
		stateTimer = 0L;
		// bannerX starts off the right edge at 476 and eases to 176 in state 40.
		bannerX = 476;
		GameEngine.effects[76].setAnim(13);		
		if(raceRound == 0) {
			pendingAward = -1;
			playerBonus = 0;
			raceClock = 0;
		}		
	}
	
	private static void prepareIntro() {
		// introPending makes the round banner start only once per round; setupRaceStart sets it
		// again.
		if(introPending) {
			GameEngine.effects[54].setAnim(raceRound < 3 ? 4 : 7, 0);
			GameEngine.effects[54].setPosition(88, 40);
			introPending = false;
		}
		playerCar.effect.setAnim(23);
		opponentCar.effect.setAnim(23);
		CombatEngine.setMode(playerCar, 99);
		CombatEngine.setMode(opponentCar, 99);
		setScroll((playerCar.attrs[3] + opponentCar.attrs[3] >> 1) - 88);
		GameEngine.resetShake();
		GameEngine.setFlag(false);
	}
	
	private static void prepareResultPose() {
		if(introPending) {
			GameEngine.effects[54].setAnim(raceRound < 3 ? 4 : 7, 0);
			GameEngine.effects[54].setPosition(88, 40);
		}
		
		recordRound(raceRound);
		
		int pct1 = playerCar.attrs[14] * 100 / playerCar.attrs[10];
		int pct2 = opponentCar.attrs[14] * 100 / opponentCar.attrs[10];
		
		// Pose 47 goes to the car with the higher percentage, or to the player on a tie; the other
		// car gets an idle pose. A stateTimer of 2000 is the countdown for state 51.
		int anim1 = 0;
		int anim2 = 0;
		if(pct2 > pct1) {
			anim1 = randomIdleAnim();
			anim2 = 47;
		} else {
			anim1 = 47;
			anim2 = randomIdleAnim();
		}
		
		playerCar.effect.setAnim(anim1, 0);
		opponentCar.effect.setAnim(anim2, 0);		
		stateTimer = 2000L;
	}
	
	private static void pickWinnerPose() {
		stateTimer = System.currentTimeMillis();
		if(playerCar.attrs[14]*100 / playerCar.attrs[10] 
			> opponentCar.attrs[14]*100 / opponentCar.attrs[10]) {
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
		drawTrack(graphics, true);
		MenuNav.paintScreen(graphics);
		
		int i1 = panelX - 80;
		int i2 = panelY - 100;
		
		if(gameMode != 4 && gameMode != 5 && gameMode != 6) {
			GameEngine.sprites[109].draw(graphics, 0, i1, i2, 0);
			GameEngine.uiSprites[0].setPalette(0);
			ByteCodec.drawText(graphics, GameEngine.uiSprites, null, 9, 37, 0, i1 + ByteCodec.anchorX(109, 1, 18), i2 + ByteCodec.anchorY(109, 1, 18), 20);
			GameEngine.uiSprites[0].setPalette(1);
			ByteCodec.drawText(graphics, GameEngine.uiSprites, null, 9, 38, 0, i1 + ByteCodec.anchorX(109, 1, 0), i2 + ByteCodec.anchorY(109, 1, 0), 20);
			
			for(int round = 1; round <= 4; round++) {
				GameEngine.uiSprites[0].drawString(graphics, "" + round, i1 + ByteCodec.anchorX(109, 1, round), i2 + ByteCodec.anchorY(109, 1, round), 20);
			}
			
			boolean flag = false;
			ByteCodec.drawText(graphics, GameEngine.uiSprites, null, 9, 39, 0, i1 + ByteCodec.anchorX(109, 1, 5), i2 + ByteCodec.anchorY(109, 1, 5), 20);
			if(System.currentTimeMillis() > stateTimer + 200L) {
				if(scoreTable[0][0] >= 0) {
					GameEngine.uiSprites[0].drawString(graphics, "" + scoreTable[0][0], i1 + ByteCodec.anchorX(109, 1, 7), i2 + ByteCodec.anchorY(109, 1, 7), 20);
				} else {
					ByteCodec.drawText(graphics, GameEngine.uiSprites, null, 9, 40, 0, i1 + ByteCodec.anchorX(109, 1, 7) - 3, i2 + ByteCodec.anchorY(109, 1, 7), 20);
					flag = true;
				}
			}
			
			if(System.currentTimeMillis() > stateTimer + 400L) {
				if(scoreTable[1][0]>= 0) {
					GameEngine.uiSprites[0].drawString(graphics, "" + scoreTable[1][0], i1 + ByteCodec.anchorX(109, 1, 13), i2 + ByteCodec.anchorY(109, 1, 13), 20);
				} else {
					ByteCodec.drawText(graphics, GameEngine.uiSprites, null, 9, 40, 0, i1 + ByteCodec.anchorX(109, 1, 13) - 3, i2 + ByteCodec.anchorY(109, 1, 13), 20);
					flag = true;
				}
			}
			
			if(!flag) {
				
				if(System.currentTimeMillis() > stateTimer + 600L) {
					if(scoreTable[0][1] >= 0) {
						GameEngine.uiSprites[0].drawString(graphics, "" + scoreTable[0][1], i1 + ByteCodec.anchorX(109, 1, 8), i2 + ByteCodec.anchorY(109, 1, 8), 20);
					} else {
						ByteCodec.drawText(graphics, GameEngine.uiSprites, null, 9, 40, 0, i1 + ByteCodec.anchorX(109, 1, 8) - 3, i2 + ByteCodec.anchorY(109, 1, 8), 20);
						flag = true;
					}
				}

				if(System.currentTimeMillis() > stateTimer + 800L) {
					if(scoreTable[1][1]>= 0) {
						GameEngine.uiSprites[0].drawString(graphics, "" + scoreTable[1][1], i1 + ByteCodec.anchorX(109, 1, 14), i2 + ByteCodec.anchorY(109, 1, 14), 20);
					} else {
						ByteCodec.drawText(graphics, GameEngine.uiSprites, null, 9, 40, 0, i1 + ByteCodec.anchorX(109, 1, 14) - 3, i2 + ByteCodec.anchorY(109, 1, 14), 20);
						flag = true;
					}
				}
			}
				
			if(!flag) {
				if(System.currentTimeMillis() > stateTimer + 1000L) {
					if(scoreTable[0][2] >= 0) {
						GameEngine.uiSprites[0].drawString(graphics, "" + scoreTable[0][2], i1 + ByteCodec.anchorX(109, 1, 9), i2 + ByteCodec.anchorY(109, 1, 9), 20);
					} else {
						ByteCodec.drawText(graphics, GameEngine.uiSprites, null, 9, 40, 0, i1 + ByteCodec.anchorX(109, 1, 9) - 3, i2 + ByteCodec.anchorY(109, 1, 9), 20);
						flag = true;
					}
				}

				if(System.currentTimeMillis() > stateTimer + 1200L) {
					if(scoreTable[1][2] >= 0) {
						GameEngine.uiSprites[0].drawString(graphics, "" + scoreTable[1][2], i1 + ByteCodec.anchorX(109, 1, 15), i2 + ByteCodec.anchorY(109, 1, 15), 20);
					} else {
						ByteCodec.drawText(graphics, GameEngine.uiSprites, null, 9, 40, 0, i1 + ByteCodec.anchorX(109, 1, 15) - 3, i2 + ByteCodec.anchorY(109, 1, 15), 20);
						flag = true;
					}
				}
			}
			
			if(!flag) {
				if(System.currentTimeMillis() > stateTimer + 1400L) {
					if(scoreTable[0][3] >= 0) {
						GameEngine.uiSprites[0].drawString(graphics, "" + scoreTable[0][3], i1 + ByteCodec.anchorX(109, 1, 10), i2 + ByteCodec.anchorY(109, 1, 10), 20);
					} else {
						ByteCodec.drawText(graphics, GameEngine.uiSprites, null, 9, 40, 0, i1 + ByteCodec.anchorX(109, 1, 10) - 3, i2 + ByteCodec.anchorY(109, 1, 10), 20);
					}
				}
				
				if(System.currentTimeMillis() > stateTimer + 1600L) {
					if(scoreTable[1][3]>= 0) {
						GameEngine.uiSprites[0].drawString(graphics, "" + scoreTable[1][3], i1 + ByteCodec.anchorX(109, 1, 16), i2 + ByteCodec.anchorY(109, 1, 16), 20);
					} else {
						ByteCodec.drawText(graphics, GameEngine.uiSprites, null, 9, 40, 0, i1 + ByteCodec.anchorX(109, 1, 16) - 3, i2 + ByteCodec.anchorY(109, 1, 16), 20);
					}
				}
			}
			
			if(System.currentTimeMillis() > stateTimer + 1800L) {
				GameEngine.uiSprites[0].setPalette(2);
				GameEngine.uiSprites[0].drawString(graphics, "" + scoreTable[0][4], i1 + ByteCodec.anchorX(109, 1, 11), i2 + ByteCodec.anchorY(109, 1, 11), 20);
			}
			
			if(System.currentTimeMillis() > stateTimer + 2000L) {
				GameEngine.uiSprites[0].setPalette(1);
				GameEngine.uiSprites[0].drawString(graphics, "" + scoreTable[1][4], i1 + ByteCodec.anchorX(109, 1, 17), i2 + ByteCodec.anchorY(109, 1, 17), 20);
			}
			
			drawLabel(graphics, playerCar.attrs[9], 2, 0, i1 + ByteCodec.anchorX(109, 1, 6) - 1, i2 + ByteCodec.anchorY(109, 1, 6), 20);
			drawLabel(graphics, opponentCar.attrs[9], 1, 0, i1 + ByteCodec.anchorX(109, 1, 12) - 1, i2 + ByteCodec.anchorY(109, 1, 12), 20);
		}
		
		// When the player has three or more on attrs[35], text 69 is fitted into the bounds of
		// frame 75.
		if(playerCar.attrs[35] >= 3) {
			GameEngine.sprites[97].draw(graphics, 75, 0, 0, 0);
			
			int[] results = new int[4];
			GameEngine.sprites[97].getBounds(results, 75, 0, 0, 0);
			
			GameEngine.uiSprites[0].setPalette(1);
			ByteCodec.drawTextBox(graphics, GameEngine.uiSprites, 1, null,
				9, 69, 0, results[0], results[1], results[2] - results[0], results[3] - results[1], 0, 3);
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
		
		if(!paused) {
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
		// Applies only after the first second of a 60 s race (below 59000 ms left). Takes 3 from
		// stewardGauge, clamped to 0..40 (boostZones[0][0][1]).
		if(raceTimeLeft < 1000 * (60 - 1)) {
			stewardDelta = -3;
			stewardGauge +=  stewardDelta;
			if(stewardGauge > boostZones[0][0][1]) {
				stewardGauge = boostZones[0][0][1];
			} else if(stewardGauge < 0) {
				stewardGauge = 0;
			}
			stewardColor = 1;
			stewardShown = true;
		}
	}
	
	/**
	 * Null cars are ignored. attrs[4] mirrors the start x. In mode 4, after the first checkpoint,
	 * the opponent starts from 500 instead of startLine.
	 */
	private static void setupCar(Boxer car) {
		if(car == null) {
			return;
		}
		
		car.attrs[1] = 0;
		car.attrs[2] = 0;
		if(gameMode == 4 && checkpointIndex > 0 && car != playerCar) {
			car.attrs[3] = 500 - car.attrs[19] * car.attrs[29];
			car.attrs[4] = 500 - car.attrs[19] * car.attrs[29];
		} else {
			car.attrs[3] = startLine - car.attrs[19] * car.attrs[29];
			car.attrs[4] = startLine - car.attrs[19] * car.attrs[29];
		}
		
		car.attrs[5] = 175;
		car.attrs[6] = car.attrs[5];
		car.attrs[7] = 0;
		car.attrs[16] = 0;
		car.attrs[17] = 0x00;
		car.attrs[20] = 0x00;
		car.attrs[22] = 0x00;
		car.attrs[18] = 0x00;
		if(gameMode == 4 && car == opponentCar) {
			// The mode 4 handicap is 33% of base. In round 0 with useStartGrid, the full refill
			// below replaces it.
			car.attrs[14] = GameDataLoader.cellGrid[car.attrs[9]][26] * handicapPct[0] / 100;
			car.attrs[12] = car.attrs[14];
		}
		if(useStartGrid) {
			// Round 0 fills the current and reference values from cellGrid columns 26 and 27.
			if(raceRound == 0) {
				car.attrs[14] = GameDataLoader.cellGrid[car.attrs[9]][26];
				car.attrs[15] = GameDataLoader.cellGrid[car.attrs[9]][27];
				car.attrs[12] = GameDataLoader.cellGrid[car.attrs[9]][26];
				car.attrs[10] = GameDataLoader.cellGrid[car.attrs[9]][26];
				car.attrs[13] = GameDataLoader.cellGrid[car.attrs[9]][27];
				car.attrs[11] = GameDataLoader.cellGrid[car.attrs[9]][27];
			} else {
				Boxer tmp = car;
				int tmp3;
				if(raceRound == 1) {
					tmp3 = 50;
				} else {
					if(raceRound == 2) {
						tmp3 = 35;
					} else {
						tmp3 = 15;
					}
				}
				
				// Later rounds raise attrs[12] and attrs[14] to at least 50, 35 or 15% of
				// attrs[10] for rounds 1, 2 and 3: 200 in round 2 gives 70.
				if(tmp.attrs[12] < tmp.attrs[10] * tmp3 / 100) {
					tmp.attrs[14] = tmp.attrs[10] * tmp3 / 100;
					tmp.attrs[12] = tmp.attrs[10] * tmp3 / 100;
				}
				
				// attrs[15] goes halfway from attrs[13] to attrs[11], and attrs[13] moves 60% of
				// the way to its base: 20 towards 70 becomes 50.
				car.attrs[15] = car.attrs[13] + (car.attrs[11] - car.attrs[13]>> 1);
				car.attrs[13] += (GameDataLoader.cellGrid[car.attrs[9]][27] - car.attrs[13]) * 60 / 100;
			}
		}						
		CombatEngine.setMode(car, 0);				
	}
	
	/**
	 * Ends the match. Frees the car sprite, the layer sprites that loadTracks used and all layer
	 * arrays, then returns to a menu or script by mode. playerCar and opponentCar are null
	 * afterwards, so no state handler may run until new cars are set.
	 */
	private static void resetRace() {
		pendingAward = -1;
		activeState = 999;
		ByteCodec.stopSounds();
		GameEngine.sprites[2].release();
		GameEngine.sprites[2] = null;
		GameEngine.effects[1] = null;
		GameEngine.effects[2] = null;
		playerCar.effect = null;
		opponentCar.effect = null;
		clearScreen();
		for(int i = 0; i < 6; i++) {
			if(GameDataLoader.extraRow[i + 0] > -1) {
				int index = i + 58;
				if(GameEngine.sprites[index] != null) {
					GameEngine.sprites[index].release();
					GameEngine.sprites[index] = null;
				}
			}
		}
		
		layerItems = null;
		trackTiles = null;
		tileLayers = null;
		layerScroll = null;
		layerY = null;
		layerLastScroll = null;
		layerTop = null;
		layerWidth = null;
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
				GameEngine.storyActive = true;
				GameEngine.runScriptById((short) 7, true);
				MenuNav.currentScreen = 1;
				break;
				
			case 1 :
				// Mode 1 runs script 8 and screen 80 only while roundActive is set and
				// tutorialDone is not.
				if(roundActive && !tutorialDone) {
					GameEngine.runScriptById((short) 8, true);
					GameState.setScreen(80);
				} else {
					GameEngine.runScriptById((short) 7, true);
					MenuNav.currentScreen = 1;
					tutorialDone = false;
				}
				break;

			default:
				break;
		}
		
		if(MenuNav.currentScreen == 1) {
			MenuNav.selectedIndex = MenuNav.lastSelectedIndex;
		}
		playerCar = null;
		opponentCar = null;
		System.gc();
	}
	
	/**
	 * Refills to 50%, then 35%, then 15% of attrs[10] by attempt: an attrs[10] of 120 on attempt 2
	 * gives 42.
	 */
	private static void resetAttempts(boolean player) {
		int i1 = 0;
		if(player) {
			if(attemptCount == 1) {
				i1 = 50;
			} else if(attemptCount == 2) {
				i1 = 35;
			} else {
				i1 = 15;
			}
			
			playerCar.attrs[12] = playerCar.attrs[10] * i1 / 100;
			playerCar.attrs[14] = playerCar.attrs[10] * i1 / 100;
		} else {
			if(opponentAttempts == 1) {
				i1 = 50;
			} else if(opponentAttempts == 2) {
				i1 = 35;
			} else {
				i1 = 15;
			}
			
			opponentCar.attrs[12] = opponentCar.attrs[10] * i1 / 100;
			opponentCar.attrs[14] = opponentCar.attrs[10] * i1 / 100;
		}
	}

	private static void drawHint() {
		if(!GameEngine.menuOpen) {
			GameEngine.drawHudButtons(1, 24, -1, -1, true);			
		}
	}
	
	/**
	 * A round score is 10 minus attempts. If the player's percentage is higher the opponent loses
	 * a point; otherwise the player loses one only when its attrs[18] is lower. Each side then
	 * loses its attrs[35]. Example: 1 attempt and 1 on attrs[35] give 10 - 1 - 1 = 8.
	 */
	private static void recordRound(int round) {
		scoreTable[0][round] = 10 - playerAttempts;
		scoreTable[1][round] = 10 - opponentRetries;
		int pct1 = playerCar.attrs[14] * 100 / playerCar.attrs[10];
		int pct2 = opponentCar.attrs[14] * 100 / opponentCar.attrs[10];
		// Only the per-round counters reset here; attemptCount and opponentAttempts carry on.
		playerAttempts = 0;
		opponentRetries = 0;
		
		if(pct1 > pct2) {
			scoreTable[1][round]--;
		} else if(playerCar.attrs[18] < opponentCar.attrs[18]) {
			scoreTable[0][round]--;
		}
		
		scoreTable[0][round] -= playerCar.attrs[35];
		scoreTable[1][round] -= opponentCar.attrs[35];
		
		// Three or more on attrs[35] sets that score to 0. An emptied gauge marks it -1, which the
		// totals skip.
		if (opponentCar.attrs[35] >= 3)
			scoreTable[1][round] = 0;
		else if (playerCar.attrs[35] >= 3)
			scoreTable[0][round] = 0;
		else if (CombatEngine.isGaugeEmpty(playerCar)) {
			scoreTable[0][round] = -1;
		}
		
		else if (CombatEngine.isGaugeEmpty(opponentCar)) {
			scoreTable[1][round] = -1;
		}
		scoreTable[0][round] = scoreTable[0][round];
		scoreTable[1][round] = scoreTable[1][round];
	}
	
	private static void updateCarsHud() {
		// Cars at 0 on attrs[14] are not recharged; the flag passed is true outside state 40.
		if(playerCar != null && playerCar.attrs[14] != 0) {
			CombatEngine.rechargeGauge(playerCar, activeState != 40);
			CombatEngine.rechargeBar(playerCar, activeState != 40);
		}
		
		if(opponentCar != null && opponentCar.attrs[14] != 0) {
			CombatEngine.rechargeGauge(opponentCar, activeState != 40);
			CombatEngine.rechargeBar(opponentCar, activeState != 40);
		}
	}
	
	static void drawFighterIcon(Graphics graphics, int labelIndex, int color, int anim, int x, int y, int vpH) {
		GameEngine.uiSprites[0].setPalette(color);
		
		if(labelIndex == 1 && GameState.s_profileNameString.length() > 0) {
			GameEngine.uiSprites[0].drawString(graphics, GameState.s_profileNameString, x, y, vpH);
		} else {
			ByteCodec.drawText(graphics, GameEngine.uiSprites, null, 5, GameDataLoader.cellGrid[labelIndex][0] + 1, 0, x, y, vpH);
		}
	}
	
	private static void drawLabel(Graphics graphics, int labelIndex, int color, int anim, int x, int y, int vpH) {
		GameEngine.uiSprites[0].setPalette(color);
		// Label 1 shows the typed name when one is set; other labels use the name text at
		// cellGrid[labelIndex][0] + 1.
		if(labelIndex == 1 && GameState.s_profileNameString.length() > 0) {
			GameEngine.uiSprites[0].drawString(graphics, "" + GameState.s_profileNameString, x, y, 20);
		} else {
			ByteCodec.drawText(graphics, GameEngine.uiSprites, null, 5, GameDataLoader.cellGrid[labelIndex][0] + 1, 0, x, y, 20);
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
		boolean flag = false;
		for(int i = 0; i < usedSlots.length; i++) {
			if(!usedSlots[i]) {
				flag = true;
			}
		}
		
		if(!flag) {
			for(int i = 0; i < usedSlots.length; i++) {
				usedSlots[i] = false;
			}
		}
		
		int variation;
		do {
			variation = ByteCodec.randomInt() % 6;
		} while(usedSlots[variation]);
		usedSlots[variation] = true;
		
		int anim = 0;
		switch(variation) {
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
		int[] arr = new int[4];
		GameEngine.sprites[97].getBounds(arr, 74, 0, 0, 0);
		ByteCodec.drawTextBox(graphics, GameEngine.uiSprites, 2, null, 9, textId, 0, arr[0], arr[1], arr[2] - arr[0], arr[3] - arr[1], 0, 3);
	}
	
	private static boolean playerLeading() {
		// Three or more on attrs[35] loses first, even when both cars have it. Otherwise the
		// higher total leads, and ties go to the player.
		if(BattleState.playerCar.attrs[35] >= 3) {
			return false;
		}
		if(BattleState.opponentCar.attrs[35] >= 3) {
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
