/**
 * Parses event records from a game data chunk into GameState.eventTable and eventOpponents.
 * unlockEvent then checks each record's requirements against the player's stats in heroes row 1
 * and places a qualifying record on the week board. forfeitTournament and applyFatigue later clear
 * or block those board weeks. heroes[1][15] holds the last placed record and links these three
 * methods. The rest of the class draws stat bars with drawMeterSegment, moves prize points into
 * three stats in handleInput, lowers stats by whole levels in dropStatLevels, restores a career
 * from a big-endian byte blob in loadState, and draws the ranking and tournament screens from the
 * same eventTable, board and heroes state.
 */
final class Career {
    // Reads little-endian int records from a data chunk into consecutive record rows
    static int loadRecords(int chunkId, int recordRow)
    {
        // The chunk is read whole and parsed one record at a time. offset walks through the bytes,
        // and recordRow takes one table row per record. The return value is the row after the last
        // one written, so it can be passed as recordRow to a later call and several chunks fill
        // the table in turn. An empty chunk writes nothing and returns recordRow unchanged.
        byte[] data = GameDataLoader.readChunk(chunkId);
        int offset = 0;
        // The chunk must end on a record boundary. A record cut short reads past the array and
        // throws ArrayIndexOutOfBoundsException, and a recordRow beyond the table's rows throws
        // the same way.
        while (offset < data.length)
        {
        	// Each field is four bytes, lowest first. Java evaluates operands left to right, so
        	// the four offset++ reads take the bytes in order. Bytes 2, 0, 0, 0 give type 2, and
        	// FF FF FF FF gives -1. A type other than 2, 4, 5, 6 or 7 matches no case, so only
        	// this int is consumed and the next int starts a new record in the next row.
        	GameState.eventTable[recordRow][0] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
            switch (GameState.eventTable[recordRow][0])
            {
                case 2:
                {
                    // Type 2 is the only variable-length record. It holds the type, slots 1 to 12,
                    // the ten requirement ints, slots 23 to 26, a list length and then that many
                    // ids, four bytes each. A list of 3 ids therefore takes 4 × (28 + 3) = 124
                    // bytes. Slot 27 is not read for this type.
                    int listLength = 0;
                    GameState.eventTable[recordRow][29] = -1;
                    GameState.eventTable[recordRow][1] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventTable[recordRow][2] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventTable[recordRow][3] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventTable[recordRow][4] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventTable[recordRow][5] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventTable[recordRow][6] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventTable[recordRow][7] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventTable[recordRow][8] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventTable[recordRow][9] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventTable[recordRow][10] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventTable[recordRow][11] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventTable[recordRow][12] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    // readRequirements must run at this point in the stream, because slots 23 to 27 come
                    // after the ten requirement ints.
                    offset = readRequirements(data, offset, recordRow);
                    GameState.eventTable[recordRow][23] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventTable[recordRow][24] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventTable[recordRow][25] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventTable[recordRow][26] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    // The length goes into slot 28 and sizes the id array. A negative length makes
                    // the allocation throw NegativeArraySizeException.
                    listLength = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventTable[recordRow][28] = listLength;
                    GameState.eventOpponents[recordRow] = new int[listLength];
                    for (int i = 0; i < listLength; i++)
                    {
                    	GameState.eventOpponents[recordRow][i]= (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    }
                    // Slots 29 to 33 are first set to -1. Slots 30 to 32 are then zeroed, so only
                    // 29 keeps -1. Slot 33 is set to one less than the list length, which
                    // forfeitTournament uses as a week count.
                    for (int i = 29; i < 34; i++)
                    {
                        GameState.eventTable[recordRow][i] = -1;
                    }
                    GameState.eventTable[recordRow][30] = 0;
                    GameState.eventTable[recordRow][31] = 0;
                    GameState.eventTable[recordRow][32] = 0;
                    // A list of 4 ids gives slot 33 the value 3. An empty list gives -1, which
                    // fails forfeitTournament's greater-than-0 test, so forfeiting that record
                    // clears no weeks.
                    GameState.eventTable[recordRow][33] = listLength - 1;
                    break;
                }
                case 4:
                {
                	// Type 4 reads slots 1, 2, 3, 7, 8, 9, 11, 26 and 27 in that order, then the
                	// requirements, so each record is 4 × (1 + 9 + 10) = 80 bytes.
                	GameState.eventTable[recordRow][29] = -1;
                    GameState.eventTable[recordRow][1] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventTable[recordRow][2] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventTable[recordRow][3] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventTable[recordRow][7] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    // These types always get a one-entry list holding the id read into slot 7, so
                    // drawRankingRow can search every record's list the same way.
                    GameState.eventOpponents[recordRow]=new int[1];
                    GameState.eventOpponents[recordRow][0] = GameState.eventTable[recordRow][7];
                    GameState.eventTable[recordRow][8] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventTable[recordRow][9] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    // unlockEvent fills as many board weeks as slot 10 holds, so a placed type 4
                    // or type 5 record covers one week.
                    GameState.eventTable[recordRow][10] = 1;
                    GameState.eventTable[recordRow][11] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventTable[recordRow][26] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventTable[recordRow][27] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    offset = readRequirements(data, offset, recordRow);
                    break;
                }
                case 5:
                {
                	// Type 5 has type 4's layout without slots 26 and 27, so each record is 4 × (1
                	// + 7 + 10) = 72 bytes. Its id list is built from slot 7 in the same way.
                	GameState.eventTable[recordRow][29] = -1;
                    GameState.eventTable[recordRow][1] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventTable[recordRow][2] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventTable[recordRow][3] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventTable[recordRow][7] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventOpponents[recordRow]=new int[1];
                    GameState.eventOpponents[recordRow][0] = GameState.eventTable[recordRow][7];
                    GameState.eventTable[recordRow][8] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventTable[recordRow][9] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventTable[recordRow][10] = 1;
                    GameState.eventTable[recordRow][11] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    offset = readRequirements(data, offset, recordRow);
                    break;
                }
                case 6:
                {
                	// Type 6 reads slots 5 to 11 and the requirements, 72 bytes, and gets no id
                	// list. Slot 5 is the base message id that unlockEvent shifts by
                	// currentTrainer, and here slot 10 comes from the data.
                	GameState.eventTable[recordRow][29] = -1;
                    GameState.eventTable[recordRow][5] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventTable[recordRow][6] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventTable[recordRow][7] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventTable[recordRow][8] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventTable[recordRow][9] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventTable[recordRow][10] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    GameState.eventTable[recordRow][11] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    offset = readRequirements(data, offset, recordRow);
                    break;
                }
                case 7:
                {
                	// Type 7 stores slot 7 before slot 3, the reverse of the other types, then the
                	// requirements: 4 × (1 + 2 + 10) = 52 bytes. Slot 7 names the trainerTable row
                	// whose column 2 unlockEvent clears.
                	GameState.eventTable[recordRow][29] = -1;
                	GameState.eventTable[recordRow][7] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                	GameState.eventTable[recordRow][3] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
                    offset = readRequirements(data, offset, recordRow);
                    break;
                }
            }
            recordRow++;
        }
        return recordRow;
    }
    /**
     * Returns the row placed on the board, or -1 when none was placed. Types 2 to 5 return at the
     * first row that is placed. Types 6 and 7 only break out of the switch, so the loop goes on,
     * several of them can fire in one call, and the call can still end with -1.
     */
    static int unlockEvent()
    {
        // When careerComplete is not set, it is recomputed first. The check is then repeated, so
        // the first branch can still run right after that.
        if (!GameState.careerComplete)
        {
            GameState.refreshCompletion();
        }
        if (GameState.careerComplete)
        {
            // Takes the first index from 4 to 38 that tournamentIconOf accepts. It is written into
            // record 25, whose list holds that one id, and it is placed on next week's board.
            for (int i = 4; i < 39; i++)
            {
                if (GameState.tournamentIconOf(i) >= 0)
                {
                	GameState.extraEventOpponent = i;
                    GameState.eventTable[25][7] = GameState.extraEventOpponent;
                    GameState.eventOpponents[25][0] = GameState.eventTable[25][7];
                  	// Only column 0 of next week is set here, so that week's column-1 value is
                  	// left as it was. If no index from 4 to 38 passes, nothing changes and the
                  	// call falls through to return -1.
                  	Engine.setBoardValue( GameState.currentWeek + 1, 0, 25);
                    Engine.queueMessageWithIcon(GameState.eventTable[25][3], 299, 298, 2, - 1);
                    GameState.rankCounter = 0;
                    // heroes[1][15] becomes 25, so forfeitTournament and applyFatigue look at
                    // record 25. That row is outside the 0 to 24 range the other branch scans.
                    GameState.heroes[1][15] = 25;
                    return 25;
                }
            }
        }
        else
        {
        	// Only rows 0 to 24 are scanned. A row is a candidate while slot 29 is still -1,
        	// meaning it was never unlocked or its start week was refused. A row with slot 22
        	// equal to 0 is also a candidate, even after slot 29 has become 1, so it can unlock
        	// again.
        	for (int i = 0;i < 25;i++)
        	{
            	if ((GameState.eventTable[i][29]== -1) || (GameState.eventTable[i][22]== 0))
            	{
            		// A fresh number is drawn for each candidate row. For a non-negative randomInt
            		// it lies in 0 to 99, so slot 21 acts as a percent chance. A value of 30
            		// passes for draws 0 to 30, which is 31 of the 100, and 99 or more always
            		// passes.
            		int randval = ByteCodec.randomInt() % 100;
            		// Each requirement in slots 13 to 20 is compared with a player stat in row 1.
            		// For slot 16, -1 means there is no requirement; otherwise slot 16 names a bit
            		// that must be set in heroes[1][11], so 3 needs bit value 8. Slots 18 to 20
            		// also accept -1 as no limit.
            		if ((GameState.eventTable[i][13]<= GameState.heroes[1][5])
            				&& (GameState.eventTable[i][15]<= GameState.heroes[1][10])
            				&& ((GameState.eventTable[i][16]== -1) || ((1 << GameState.eventTable[i][16]& GameState.heroes[1][11])!= 0))
            				&& (GameState.eventTable[i][17]<= GameState.heroes[1][7])
            				&& ((GameState.eventTable[i][18]> GameState.heroes[1][13]) || (GameState.eventTable[i][18]== -1))
            				&& ((GameState.eventTable[i][19]<= GameState.heroes[1][13]) || (GameState.eventTable[i][19]== -1))
            				&& ((GameState.eventTable[i][20]>= GameState.heroes[1][6]) || (GameState.eventTable[i][20]== -1))
            				&& (GameState.eventTable[i][14]<= GameState.heroes[1][4])
            				&& (GameState.eventTable[i][21]>= randval))
            		{
            			// Slot 18 is an exclusive upper bound on heroes[1][13] and slot 19 an
            			// inclusive lower bound, so 18 = 500 and 19 = 100 pass for 100 to 499. In
            			// the slot-16 test, << binds tighter than &, so the test computes (1 <<
            			// slot16) & heroes[1][11].
            			System.out.println("unlocking");
            			// Slot 29 is set before placement is tried. A refused start week puts it
            			// back to -1, so the row stays a candidate on the next call.
            			GameState.eventTable[i][29]= 1;
            			switch (GameState.eventTable[i][0])
            			{
            			case 2:
            			case 3:
            			case 4:
            			case 5:
                        {
                            // The mask is shifted once per week for every type, but only type 2
                            // reads it.
                            int weekMask = GameState.eventTable[i][12];
                            // Slot 9 is the delay from the current week. With currentWeek 10 and
                            // slot 9 equal to 2, the event starts in week 12.
                            int startWeek = GameState.currentWeek + GameState.eventTable[i][9];
                            // The start week is refused when another record already owns it, or
                            // when it is marked 6. applyFatigue writes 6 to block the two weeks
                            // after a turn at condition 0.
                            if ((!(Engine.getBoardValue(startWeek, 0)== -1)) || (Engine.getBoardValue(startWeek, 1)== 6))
                            {
                                GameState.eventTable[i][29]= -1;
                                break;
                            }
                            // Only the start week is checked. The other weeks of the slot-10 span
                            // are written with this row and its type whatever they held. A span of
                            // 0 writes no weeks, but the row still counts as placed and is
                            // returned.
                            for (int boardWeek = startWeek; boardWeek < GameState.eventTable[i][10]+ startWeek; boardWeek++)
                            {
                            	Engine.setBoardValue( boardWeek, 0 , i);
                                System.out.println("week " + boardWeek);
                            	Engine.setBoardValue( boardWeek, 1, GameState.eventTable[i][0]);
                                if (GameState.eventTable[i][0]== 2)
                                {
                                    // For type 2, each bit of slot 12 decides one week, lowest bit
                                    // first. With weekMask 5 (binary 101) and a span of 3, weeks
                                    // startWeek and startWeek+2 become event weeks (2) and week
                                    // startWeek+1 becomes 0.
                                    if ((weekMask & 1)!= 0)
                                    {
                                    	Engine.setBoardValue( boardWeek, 1, 2);
                                        System.out.println("    event");
                                    }
                                    else
                                    {
                                    	Engine.setBoardValue( boardWeek, 1, 0);
                                    }
                                }
                                weekMask >>= 1;
                            }
                            if (GameState.eventTable[i][0]== 2)
                            {
                            	// Placing a type-2 event sets restAllowed and trainingAllowed to
                            	// 1.
                            	GameState.restAllowed = 1;
                            	GameState.trainingAllowed = 1;
                                if (GameState.eventTable[i][24]> 0)
                                {
                                    // Slots 23 and 24 give an inclusive range of unlockStatus
                                    // entries, applied only when slot 24 is above 0. For example,
                                    // 23 = 3 and 24 = 5 set entries 3, 4 and 5.
                                    for (int k = GameState.eventTable[i][23]; k <= GameState.eventTable[i][24]; k++)
                                    {
                                    	GameState.unlockStatus[k] = 1;
                                    }
                                }
                                if (GameState.eventTable[i][25]> 0)
                                {
                                	// Only a slot-25 value above 0 sets a flag, so entry 0 is
                                	// never set here.
                                	GameState.difficultyFlags[GameState.eventTable[i][25]] = 1;
                                }
                                // The icon argument, slot 6 + 20, is the same frame that
                                // drawTournamentList draws from sprites[2] for this record. A
                                // placed type-3 record queues no message in this chain.
                                Engine.queueMessageWithIcon(GameState.eventTable[i][3], 150, 1, GameState.eventTable[i][6]+ 20, GameState.eventTable[i][2]);
                            }
                            else if (GameState.eventTable[i][0]== 4)
                            {
                            	// A placed type-4 record sets difficultyFlags[2] before its
                            	// message is queued.
                            	GameState.difficultyFlags[2] = 1;
                                Engine.queueMessageWithIcon(GameState.eventTable[i][3], 151, 1, 4, - 1);
                            }
                            else if (GameState.eventTable[i][0]== 5)
                            {
                                Engine.queueMessageWithIcon(GameState.eventTable[i][3], 152, 1, 5, - 1);
                            }
                            // Unlocking takes slot 19's amount from heroes[1][13], unless it is -1
                            // (no limit). That same stat is compared against slots 18 and 19 above.
                            if (GameState.eventTable[i][19] != -1) GameState.heroes[1][13] -= GameState.eventTable[i][19];
                            // rankCounter is reset on every placement, as in the completion branch
                            // and in forfeitTournament.
                            GameState.rankCounter = 0;
                            // heroes[1][15] records the last placed record. forfeitTournament and
                            // applyFatigue use it to find the current event.
                            GameState.heroes[1][15] = i;
                            return i;
                        }
                        case 6:
                        {
                            // The message id is shifted by currentTrainer. A negative result shows no
                            // message.
                            int messageId = GameState.eventTable[i][5]+ GameState.currentTrainer;
                            if (messageId > - 1)
                            {
                                Engine.queueMessageSimple(messageId, - 1, 1);
                            }
                            break;
                        }
                        case  7:
                        {
                            // Type 7 clears column 2 of the trainerTable row named by slot 7.
                            GameState.trainerTable[GameState.eventTable[i][7]][2] = 0;
                            // initTrainerTable starts column 2 at 0 for row 0 and at 1 for rows 1
                            // to 3, so a type-7 unlock sets the named row to row 0's value.
                            break;
                        }
                        }
            		}
            	}
        	}
        }
        // Reached when no record of type 2 to 5 was placed, which includes the completion branch
        // finding no accepted index.
        return - 1;
    }
    /**
     * Reads the ten requirement ints of a record into slots 13 to 22 and returns the offset 40
     * bytes further on. unlockEvent reads slots 13 to 20 as stat limits, slot 21 as the percent
     * chance, and slot 22 equal to 0 as leave to unlock again.
     */
    private static int readRequirements(byte[] data, int offset, int recordRow){

    	GameState.eventTable[recordRow][13] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
    	GameState.eventTable[recordRow][14] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
    	GameState.eventTable[recordRow][15] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
    	GameState.eventTable[recordRow][16] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
    	GameState.eventTable[recordRow][17] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
    	GameState.eventTable[recordRow][18] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
    	GameState.eventTable[recordRow][19] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
    	GameState.eventTable[recordRow][20] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
    	GameState.eventTable[recordRow][21] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
    	GameState.eventTable[recordRow][22] = (data[offset++] & 0xff)+((data[offset++] & 0xff) <<8) + ((data[offset++] & 0xff) <<16)+((data[offset++] & 0xff) <<24);
        return offset;
    }
    /**
     * Draws the bar through drawMeterSegment with a change of 0 and no next or previous slot. That
     * takes the zero-change path, which clips the row's frame to the fill width and draws the
     * label when labelSlot is not negative.
     */
    static void drawMeter(int value, int delta, int slot, int labelSlot)
    {
    	drawMeterSegment(value, 0, slot, - 1, - 1, labelSlot);
    }
    /**
     * Draws one bar for a total value and a change (delta) to it. The bar is split into levels by
     * sumFirstCounts, and the part inside the current level is drawn as a clipped frame width.
     * Level 10 or higher always draws a full bar. The label uses state 1 when the change moves the
     * bar to a higher level, and otherwise state 2 while condition is 2 or less.
     */
    static void drawMeterSegment(int value, int delta, int slot, int nextSlot, int prevSlot, int labelSlot)
    {
    	int x = - 1; int y = -1;int state = 0;
    	int next = nextSlot; int prev = prevSlot; int row = slot; int barDelta = delta; int barValue = value;
        int barSet = GameState.screenObjects[row][3];
        int barFrame = GameState.screenObjects[row][4];
        // startLevel keeps the level before any move, so the end of the method can tell whether
        // the change reached a higher level. A negative level is drawn as level 0.
        int startLevel = GameState.levelOf(barValue);
        int level = startLevel;
     	if (level < 0)
     		level = 0;
     	//go to specific level
     	int offsetInLevel = barValue - Engine.sumFirstCounts(level);
	    // offsetInLevel is how far the value lies past the start of its level. Suppose value 400
	    // is at level 2 with sumFirstCounts(2) = 300 and sumFirstCounts(3) = 500. The offset is
	    // 100, and on a 60-pixel frame fillWidth is 60 × 100 / 200 = 30.
	    int barX = GameState.getObjectX(row);
	    int barY = GameState.getObjectY(row);
	    
	    //store values in an array
	    int[] bounds = new int[4];
	    //get bounds of specific frame
	    GameState.sprites[barSet].getBounds(bounds,barFrame, barX, barY, 0);
	    //width of specific frame
	    int boundwidth=bounds[2]-bounds[0];
	    // The frame's width and height come from its left, top, right and bottom bounds. Every
	    // clip below is measured against them, relative to barX and barY.
	    int boundheight=bounds[3]-bounds[1];
	    int fillWidth,stepWidth;
        // The target level, taken from value + delta, decides whether the bar is partial; at level
        // 10 or more it is full with no step. stepWidth scales the size of delta by the width of
        // the current level, so a delta of 50 in a 200-point level on a 60-pixel frame is 15
        // pixels.
        if (GameState.levelOf(barValue + barDelta) < 10)
        {
        	//determine how far down the bounds to chop off
            fillWidth = boundwidth * offsetInLevel / (Engine.sumFirstCounts(level + 1) - Engine.sumFirstCounts(level));
            stepWidth = boundwidth * (barDelta < 0 ? - barDelta : barDelta) / (Engine.sumFirstCounts(level + 1) - Engine.sumFirstCounts(level));
        }
        else
        {
        	fillWidth = boundwidth;
        	stepWidth = 0;
        }
        if (barDelta >= 0)
        {
        	//if the filled width overflows the frame
            if (fillWidth + stepWidth > boundwidth)
            {
                // Here the change carries the bar into the next level, and only the next frame is
                // drawn, clipped to where the new value ends. Take sumFirstCounts 300, 500 and 700
                // for levels 2 to 4, a 60-pixel frame, value 450 and delta 100. Fill 45 plus step
                // 30 is 75, over 60. In level 3, nextOffset is -50, nextFill is -15 and nextStep
                // is 30, so the clip is 15 % 60 = 15 pixels, where 550 lies. Nothing is drawn when
                // next is -1.
                level++;
                int nextOffset = barValue - Engine.sumFirstCounts(level);
                int nextFill;
                int nextStep;
                if (level < 10)
                {
                    nextFill = boundwidth * nextOffset / (Engine.sumFirstCounts(level + 1) - Engine.sumFirstCounts(level));
                    nextStep = boundwidth * (barDelta < 0 ? - barDelta : barDelta) / (Engine.sumFirstCounts(level + 1) - Engine.sumFirstCounts(level));
                    // state 1 marks a move to a higher level. Past level 9 it is set instead by
                    // the startLevel check at the end.
                    state = 1;
                }
                else
                {
                    nextFill = boundwidth;
                    nextStep = 0;
                }
                
                if (next != -1)
                {
                    int nextSet = GameState.screenObjects[next][3];
                    int nextFrame = GameState.screenObjects[next][4];
                    //create clipping region
                    GameState.graphics.setClip(barX, barY, (nextFill + nextStep) % boundwidth, boundheight);
                    //cut specific sprite with region and draw
                    GameState.sprites[nextSet].draw(GameState.graphics, nextFrame, barX, barY, 0);
                }
            } 
            else
            {
                // Within the level, the row's frame is clipped to the old fill and the next frame
                // covers the step right after it, starting at barX + fillWidth. With fill 30 and
                // step 15, the row's frame covers pixels 0 to 29 and the next frame 30 to 44.
                if (GameState.levelOf(barValue + barDelta) >= 10)
                {
                	fillWidth = boundwidth;
                	stepWidth = 0;
                }
                int frameSet = GameState.screenObjects[row][3];
                int frame = GameState.screenObjects[row][4];
                GameState.graphics.setClip(barX, barY, fillWidth, boundheight);
                GameState.sprites[frameSet].draw(GameState.graphics, frame, barX, barY, 0);
                if (next != -1)
                {
                    int nextSet = GameState.screenObjects[next][3];
                    int nextFrame = GameState.screenObjects[next][4];
                    GameState.graphics.setClip(barX + fillWidth, barY, stepWidth, boundheight);
                    GameState.sprites[nextSet].draw(GameState.graphics, nextFrame, barX, barY, 0);
                }
            }
        }
        else
        //if the reduced width drops below zero
        if (fillWidth - stepWidth < 0)
        {
            // Here the change takes the bar into the level below. Take sumFirstCounts 100, 300 and
            // 500 for levels 1 to 3, a 60-pixel frame, value 320 and delta -60. Fill 6 minus step
            // 18 is below 0. In level 1, prevFill = 60 × 20 / 200 = 6 and prevStep = 18, so the
            // row's frame covers 60 - 12 = 48 pixels, where 260 lies in level 1, and the previous
            // frame covers the last 12.
            level--;
            if (level >= 0)
            {
                state = 2;
                int prevFill = boundwidth * offsetInLevel / (Engine.sumFirstCounts(level + 1) - Engine.sumFirstCounts(level));
                int prevStep = boundwidth * (barDelta < 0 ? - barDelta : barDelta) / (Engine.sumFirstCounts(level + 1) - Engine.sumFirstCounts(level));
                if (level >= 10)
                {
                	prevFill = boundwidth;
                    prevStep = 0;
                }
                int frameSet = GameState.screenObjects[row][3];
                int frame = GameState.screenObjects[row][4];
                GameState.graphics.setClip(barX, barY, boundwidth - (prevStep - prevFill), boundheight);
                GameState.sprites[frameSet].draw(GameState.graphics, frame, barX, barY, 0);
                if (prev != -1)
                {
                    int prevSet = GameState.screenObjects[prev][3];
                    int prevFrame = GameState.screenObjects[prev][4];
                    GameState.graphics.setClip(barX + boundwidth - (prevStep - prevFill), barY, prevStep - prevFill, boundheight);
                    GameState.sprites[prevSet].draw(GameState.graphics, prevFrame, barX, barY, 0);
                }
            } 
            else
            {
                // Below level 0 nothing is drawn and the label shows level 0.
                level = 0;
            }
        }
        else
        {
            // Within the level, the row's frame shows the new, shorter fill and the previous frame
            // covers the removed part right after it. With fill 30 and step 15, they cover pixels
            // 0 to 14 and 15 to 29.
            if (GameState.levelOf(barValue + barDelta) >= 10)
            {
            	fillWidth = boundwidth;
                stepWidth = 0;
            }
            int frameSet = GameState.screenObjects[row][3];
            int frame = GameState.screenObjects[row][4];
            GameState.graphics.setClip(barX, barY, fillWidth - stepWidth, boundheight);
            GameState.sprites[frameSet].draw(GameState.graphics, frame, barX, barY, 0);
            if (prev != -1)
            {
                int prevSet = GameState.screenObjects[prev][3];
                int prevFrame = GameState.screenObjects[prev][4];
                GameState.graphics.setClip(barX + fillWidth - stepWidth, barY, stepWidth, boundheight);
                GameState.sprites[prevSet].draw(GameState.graphics, prevFrame, barX, barY, 0);
            }
        }
        
        // Any net rise from startLevel sets state 1, so a rise to level 10 or more still marks the
        // label.
        if (startLevel < level)
        	state = 1;
        // Resets the clip to the 176 by 220 area at the origin, so later drawing is not cut to the
        // bar.
        GameState.graphics.setClip(0, 0, 176, 220);
        if (labelSlot >= 0)
        {
            if (state != 1)
            {
            	if (GameState.condition <= 2)
            		state = 2;
            }
            String string;
            // The label is the level number while the target is below level 10. Otherwise it is
            // the text returned by decodeString(243, 4).
            if (GameState.levelOf(barValue + barDelta) < 10)
                string = ((new StringBuffer(""))).append(level).toString();
            else
            	string = Engine.decodeString(243, 4);
            Engine.drawObjectBytesWithGap(labelSlot, GameState.encodeUtf8(string), state);
        }
    }
    /** 
     * Handles input on the career stat allocation screen.
     */
    public static void handleInput()
    {
    	//runs once when screenStep = -1
        if (GameState.screenStep == - 1)
        {
        	// Setup loads layout 7, puts the cursor on stat 0, clears the three pending gains and
        	// closes the prompt. Input is then handled in the same call, after screenStep has
        	// moved on.
        	GameState.loadScreenObjects(7);
        	GameState.resultStatCursor = 0;
        	GameState.menuPos = 0;
        	for (int i = 0; i < 3; i++)
        	{
        		GameState.statGain[i] = 0;
        	}
        	
        	GameState.createWidget(0, 1);
            GameState.resultPromptOpen = false;
            GameState.screenStep++;
        } 
        // While the prompt is open, the two cursor keys and the two transfer keys are ignored, and
        // only the confirm and cancel branches act. The cursor wraps in both directions: back from
        // 0 goes to 2, and forward from 2 goes to 0.
        if(Engine.isKeyPressed(1028) && !GameState.resultPromptOpen){
        	GameState.resultStatCursor--;
        	if (GameState.resultStatCursor < 0)
        		GameState.resultStatCursor = 2;
        }
        else if (Engine.isKeyPressed(2304) && !GameState.resultPromptOpen)
		{
			GameState.resultStatCursor++;
			if (GameState.resultStatCursor >= 3)
				GameState.resultStatCursor = 0;
		} 
		else if (Engine.isKeyHeld(8256) && !GameState.resultPromptOpen)
		{
			// Points go in only while isLowStat reports the stat, with its pending gain, below
			// level 10. A held key moves up to 100 per call, so a pool of 250 gives 100, 100 and
			// 50, then 0, leaving the pool at 0.
			if (isLowStat(GameState.resultStatCursor))
			{
				int poolPoints = GameState.prizePool;
				int transfer = poolPoints < 100 ? poolPoints : 100;
				if (transfer <= 0)
					transfer = 0;
				GameState.prizePool -= transfer;
				GameState.statGain[GameState.resultStatCursor] += transfer;
			}
		}
		else if (Engine.isKeyHeld(4112) && !GameState.resultPromptOpen)
		{
			// Taking points back has no level check. It returns up to 100 of the cursor stat's
			// pending gain to the pool, and a gain of 0 moves nothing.
			int pendingPoints = GameState.statGain[GameState.resultStatCursor];
			int transfer = pendingPoints < 100 ? pendingPoints : 100;
			if (transfer <= 0)
				transfer = 0;
			GameState.prizePool += transfer;
			GameState.statGain[GameState.resultStatCursor] -= transfer;
		}
		else if (Engine.isKeyPressed(32768) || Engine.isKeyPressed(16416))
		{
			GameState.playConfirmSound();
			// Points are applied when the pool is empty, or when confirm is pressed a second time
			// while holding. Cursor 0, 1 and 2 map to heroes[1][5], [10] and [4], the same order
			// isLowStat uses. With points still left, the first press only sets holding.
			if (GameState.prizePool <= 0 || (GameState.resultPromptOpen && Engine.isKeyPressed(32768)))
			{
				GameState.heroes[1][5] += GameState.statGain[0];
				GameState.heroes[1][10] += GameState.statGain[1];
				GameState.heroes[1][4] += GameState.statGain[2];
				// Applying and leaving happen together: the gains are added to heroes row 1, then
				// cacheSpritesOrSave(false) runs and screen 20 is set. The pending gains are not
				// reset here; the next setup clears them.
				GameState.cacheSpritesOrSave(false);
				GameState.setScreen(20);
			} 
			else if (GameState.prizePool > 0)
				GameState.resultPromptOpen = true;
		}
		else if (Engine.isKeyPressed(65536) && GameState.resultPromptOpen)
		{
			GameState.playConfirmSound();
			GameState.resultPromptOpen = false;
		}
    }

    /**
     * Takes `levels` levels from each of the three stats. First it adds back the amounts removed
     * last time, so calling again does not compound. It then stores the amounts actually removed
     * after clamping at 0, one less each when reduceRefund is set.
     */
    private static void dropStatLevels(int levels, boolean reduceRefund)
    {
    	// Adding back the last recorded losses first means each call measures from the stats as
    	// they were before the previous drop. clampStats then caps them at the maximum.
    	GameState.heroes[1][10] += GameState.fatigueLoss10;
    	GameState.heroes[1][4] += GameState.fatigueLoss4;
    	GameState.heroes[1][5] += GameState.fatigueLoss5;
        clampStats();
        int prev10 = GameState.heroes[1][10];
        int prev4 = GameState.heroes[1][4];
        int prev5 = GameState.heroes[1][5];
        
        
        int level10 = GameState.levelOf(GameState.heroes[1][10]);
        int lower10 = level10 - levels;
        // The loss is the combined width of the levels being dropped, so the stat keeps its place
        // inside a level. With sumFirstCounts(1) = 100 and sumFirstCounts(2) = 300, a stat of 350
        // at level 2 dropping one level loses 200 and becomes 150, still 50 into its new level.
        GameState.fatigueLoss10 = Engine.sumFirstCounts(level10) - Engine.sumFirstCounts(lower10);
        int level4 = GameState.levelOf(GameState.heroes[1][4]);
        int lower4 = level4 - levels;
        GameState.fatigueLoss4 = Engine.sumFirstCounts(level4) - Engine.sumFirstCounts(lower4);
        int level5 = GameState.levelOf(GameState.heroes[1][5]);
        int lower5 = level5 - levels;
        GameState.fatigueLoss5 = Engine.sumFirstCounts(level5) - Engine.sumFirstCounts(lower5);
        GameState.heroes[1][ 10] -= GameState.fatigueLoss10;
        GameState.heroes[1][4] -= GameState.fatigueLoss4;
      	GameState.heroes[1][5] -= GameState.fatigueLoss5;
      	if (GameState.heroes[1][10] < 0)
            GameState.heroes[1][10] = 0;
        if (GameState.heroes[1][4] < 0)
        	GameState.heroes[1][4] = 0;
      	if(GameState.heroes[1][5] < 0)   
        	GameState.heroes[1][5] = 0;
      	// The stored loss is the drop that actually happened, so the next restore adds back no
      	// more than was removed. A stat of 80 told to lose 200 ends at 0 with a stored loss of 80.
      	GameState.fatigueLoss10 = prev10 - GameState.heroes[1][10];
        GameState.fatigueLoss4 = prev4 - GameState.heroes[1][4];
        GameState.fatigueLoss5 = prev5 - GameState.heroes[1][5];
        // A loss of 200 is stored as 199, so the next call restores one point less and the stat
        // stays 1 lower. A loss of 0 is stored as -1.
        if (reduceRefund)
        {
        	GameState.fatigueLoss10--;
        	GameState.fatigueLoss4--;
        	GameState.fatigueLoss5--;
        }
    }

    /**
     * Ends the type-2 event in heroes[1][15] early, and does nothing when that index is negative
     * or the record has another type. Slot 31 becomes 1 and slot 32 becomes 0, and
     * drawTournamentList shows the "?" marker rather than the icon for a slot-32 value other than
     * 1.
     */
    final static void forfeitTournament() {
        int end;
        if(GameState.heroes[1][15] >= 0){
        if(GameState.eventTable[GameState.heroes[1][15]][0] != 2) return;
        GameState.eventTable[GameState.heroes[1][15]][31] = 1;
        GameState.eventTable[GameState.heroes[1][15]][32] = 0;
        // The search starts next week, so the current week keeps its board values.
        int i = GameState.currentWeek + 1;
        if(GameState.eventTable[GameState.heroes[1][15]][33] > 0){
        	while (Engine.getBoardValue(i, 1) >= 0 && Engine.getBoardValue(i, 1)!= 2) i++;
            end = i + GameState.eventTable[GameState.heroes[1][15]][33];
            while (i < end && Engine.getBoardValue(i, 1) >= 0){
                if (Engine.getBoardValue( i, 1)== 2){
                	Engine.setBoardValue(i, 1, 0);
                }
                else{
                    // A week that is not an event week does not count, so the range grows until
                    // slot-33 event weeks are cleared or the board ends. Every week in the range loses its
                    // owner.
                    end++;
                }
                Engine.setBoardValue(i, 0, - 1);
                i++;
            }
        }
        // Slot 33 is zeroed even when no weeks were cleared, so a second call clears nothing more.
        GameState.eventTable[GameState.heroes[1][15]][33] = 0;
        GameState.rankCounter = 0;
        }
        return;
    }
    /**
     * A condition above 2 or below 0 changes nothing.
     */
    static void applyFatigue()
    {
    	// condition 2 takes one level from each stat, 1 takes two and 0 three.
    	if (GameState.condition == 2 )
    	{
    		dropStatLevels(1, false);
            return;
    	}
        else if (GameState.condition == 1)
        {
        	dropStatLevels(2, false);
            return;
        }
        else if (GameState.condition == 0)
        {
            // At 0 it shows message 239 after a type-2 event and 238 otherwise, and takes three
            // levels, with flag set.
            int messageId = 238;
            // A negative heroes[1][15] keeps message 238.
            if (GameState.heroes[1][15] >= 0)
            {
            	if (GameState.eventTable[GameState.heroes[1][15]][0] == 2)
                	messageId = 239;
            }
            Engine.queueMessageWithIcon(messageId, 240, 1,  6, - 1);
            // Stats drop first, with the reduced refund. forfeitTournament then clears the event's
            // weeks, and only after that do weeks currentWeek + 1 and + 2 get column-1 value 6.
            // Those weeks therefore end as 6, and unlockEvent refuses them as start weeks.
            dropStatLevels(3, true);
            forfeitTournament();
            Engine.setBoardValue(GameState.currentWeek + 1, 1,  6);
            Engine.setBoardValue(GameState.currentWeek + 2, 1,  6);
            return;
        }
    }

    /**
     * Caps the three allocatable stats at the sum of SCORE_LEVEL_THRESHOLDS. An empty array caps them
     * at 0.
     */
    static void clampStats()
    {
    	// With thresholds 100, 200 and 200 the cap is 500. Values below 0 are not raised.
    	int total = 0;
        for (int j = 0; j < GameState.SCORE_LEVEL_THRESHOLDS.length; j++)
        {
        	total += GameState.SCORE_LEVEL_THRESHOLDS[j];
        }
        if (GameState.heroes[1][5] > total)
        	GameState.heroes[1][5] = total;
        if (GameState.heroes[1][10] > total)
        	GameState.heroes[1][10] = total;
        if (GameState.heroes[1][4] > total)
        	GameState.heroes[1][4] = total;
    }

    /**
     * Cursor index 0, 1 and 2 read heroes[1][5], [10] and [4], each plus its pending gain. Any
     * other index leaves level at 0 and so returns true.
     */
    static boolean isLowStat(int index)
    {
    	int level = 0;
        switch (index)
        {
        case 0:
            level = GameState.levelOf(GameState.heroes[1][5] + GameState.statGain[index]);
            break;

        case 1:
            level = GameState.levelOf(GameState.heroes[1][10] + GameState.statGain[index]);
            break;

        case 2:
            level = GameState.levelOf(GameState.heroes[1][4] + GameState.statGain[index]);
            break;
        }
        if (level < 10)
            return true;
        else
            return false;
    }
    
    /**
     * Restores the career from a big-endian blob, unlike the little-endian chunk records. Returns
     * -1 for null data or a first byte other than 1, and otherwise the index just after the last
     * byte read. Bytes 0 to 2 are read at fixed positions while i is only advanced by 3, so the
     * layout lines up when i starts at 0.
     */
    public static int loadState(byte[] data, int i)
    {
        if (data == null)
        {
            return - 1;
        }
        else
        {
            i++;
            // careerStarted is assigned from byte 0 before the test, so a rejected blob also sets
            // it to false.
            if (!(GameState.careerStarted = data[0] == 1))
            {
                return - 1;
            }
            // The week is a signed 16-bit value: bytes 01 2C give 300.
            GameState.currentWeek = (short)(((data[1] & 0xff) << 8) | (data[2] & 0xff));
            i += 2;
            // Every heroes row and column is walked in order, and each field must have exactly the
            // width below, or every later field shifts.
            for (int ii = 0; ii < GameState.heroes.length; ii++)
            {
                for (int k = 0; k < GameState.heroes[ii].length; k++)
                {
                    // Row 1 is stored in full with mixed field widths: stat 13 takes 4 bytes;
                    // stats 2, 3, 4, 5 and 10 take 2 bytes as signed shorts; every other stat
                    // takes 1 signed byte, read back with its sign.
                    if (ii == 1)
                    {
                        if (k == 13)
                        {
                        	GameState.heroes[ii][k] = (data[i]& 0xff) << 24 | (data[i + 1]& 0xff) << 16 | (data[i + 2]& 0xff) << 8 | (data[i + 3]& 0xff);
                            i += 4;
                        } 
                        else if (k == 2 || k == 3 || k == 4 || k == 5 || k == 10)
                        {
                        	// The short cast keeps the sign, so bytes FF FE read as -2.
                        	GameState.heroes[ii][k] = (short)((data[i]& 0xff) << 8 | data[i + 1]& 0xff);
                            i += 2;
                        } else
                        {
                        	// A single byte keeps its sign, so FF reads as -1.
                        	GameState.heroes[ii][k] = data[i];
                            i++;
                        }
                    } 
                    else
                    {
                        // Other rows are rebuilt from boxerGrid when k is 0. Only stats 6, 7, 8 and
                        // 11 come from the blob, 1 byte each, so the values from boxerGrid are
                        // overwritten for those four.
                        if (k == 0 && ii < GameDataLoader.boxerGrid.length )
                        {
                            System.out.println("CareerMode.s_boxers[i] " + ii);
                            GameState.heroes[ii][0] = GameDataLoader.boxerGrid[ii][0];
                            GameState.heroes[ii][1] = GameDataLoader.boxerGrid[ii][1];
                            GameState.heroes[ii][10] = GameState.levelForRating(GameDataLoader.boxerGrid[ii][26]);
                            GameState.heroes[ii][4] = Engine.scoreForRating28(GameDataLoader.boxerGrid[ii][28]);
                            GameState.heroes[ii][5] = Engine.scoreForRating29(GameDataLoader.boxerGrid[ii][29]);
                            GameState.heroes[ii][6] = GameDataLoader.boxerGrid[ii][32];
                            GameState.heroes[ii][7] = GameDataLoader.boxerGrid[ii][33];
                            GameState.heroes[ii][8] = GameDataLoader.boxerGrid[ii][34];
                            GameState.heroes[ii][9] = GameDataLoader.boxerGrid[ii][35];
                            GameState.heroes[ii][11] = - 1;
                            GameState.heroes[ii][13] = 5000;
                            GameState.heroes[ii][15] = - 1;
                        }
                        // These four bytes are read for every row other than 1, including rows
                        // beyond boxerGrid that are not rebuilt.
                        if (k == 6 || k == 7 || k == 8 || k == 11)
                        {
                        	GameState.heroes[ii][k] = data[i];
                            i++;
                        }
                    }
                }
            }
            // Each board cell is one signed byte, so board values must lie in -128 to 127. The -1
            // used for a week with no owner is stored as FF.
            for (int ii = 0; ii < GameState.weekBoard.length ; ii++){
                for (int k = 0; k < GameState.weekBoard[ii].length ; k++){
                	GameState.weekBoard[ii][k] = data[i];
                    i++;
                }
            }
            // Only slots 29 to 33 of each event row come from the blob, one signed byte each. The
            // other slots keep whatever they already held.
            for (int ii = 0; ii < GameState.eventTable.length ; ii++){
                for (int k = 29; k < 34 ; k++){
                	GameState.eventTable[ii][k] = data[i];
                    i ++;
                }
            }
            // The name is a 4-byte length followed by that many UTF-8 bytes. If decoding throws,
            // playerName keeps its earlier value, and a negative length throws
            // NegativeArraySizeException.
            GameState.savedNameLength = (data[i]& 0xff) << 24 | (data[i + 1]& 0xff) << 16 | (data[i + 2]& 0xff) << 8 | (data[i + 3]& 0xff);
            i += 4;
            byte[] nameBytes = new byte[GameState.savedNameLength];
            System.arraycopy(data, i, nameBytes, 0, GameState.savedNameLength);
            i += GameState.savedNameLength;
            try
            {
            	GameState.playerName = new String(nameBytes, "UTF-8");
            }
            catch (Exception exception) { }
            // currentTrainer and rankCounter are signed single bytes. currentTrainer also shifts
            // type-6 message ids in unlockEvent.
            GameState.currentTrainer = data[i];
            i++;
            GameState.rankCounter = data[i];
            i++;
            for (int k = 0; k < GameState.trainerIntroPending.length ; k++){
            	GameState.trainerIntroPending[k] = data[i];
            	i++;
            }
            // Unlike its neighbours, this byte is read unsigned, as 0 to 255.
            GameState.spareSaveByte = data[i]& 0xff;
            i++;
            GameState.restAllowed = data[i];
            i++;
            GameState.trainingAllowed = data[i];
            i++;
            
            GameState.condition = data[i];
            i++;
            // The three losses that dropStatLevels adds back come next, 4 bytes each, so a reload
            // keeps the pending restore.
            GameState.fatigueLoss10 = (data[i] & 0xff) << 24 | (data[i+1] & 0xff) << 16 | (data[i + 2] & 0xff) << 8 | (data[i + 3] & 0xff);
            i += 4;
            GameState.fatigueLoss4 = (data[i] & 0xff) << 24 | (data[i+1] & 0xff) << 16 | (data[i + 2] & 0xff) << 8 | (data[i + 3] & 0xff);
            i += 4;
            GameState.fatigueLoss5 = (data[i] & 0xff) << 24 | (data[i+1] & 0xff) << 16 | (data[i + 2] & 0xff) << 8 | (data[i + 3] & 0xff);
            i += 4;
            // Fixed counts of 6 flags and 100 unlock entries are read, one signed byte each,
            // whatever the lengths of the arrays.
            for (int k = 0; k < 6 ; k++){
            	GameState.difficultyFlags[k] = (short)data[i];
            	i++;
            }
            for (int k = 0; k < 100 ; k++){
            	GameState.unlockStatus[k]= (short)data[i];
            	i++;
            }
            for (int ii = 0; ii < GameState.trainerTable.length ; ii++){
                for (int k = 0; k < GameState.trainerTable[0].length ; k++){
                	// Every trainerTable row is read with row 0's width, as signed 16-bit values.
                	GameState.trainerTable[ii][k]= (short)(((data[i] & 0xff) << 8) | data[i+1] & 0xff);
                    i += 2;
                }
            }
            // winCount is a 4-byte big-endian int.
            GameState.winCount = (data[i] & 0xff) << 24 
    		| (data[i+1] & 0xff) << 16 
    		| (data[i + 2] & 0xff) << 8 
    		| (data[i + 3] & 0xff);
            i += 4;
            // careerComplete is true only for a stored byte of exactly 1.
            GameState.careerComplete = data[i++] == 1;
            // extraEventOpponent, the id that the completion branch of unlockEvent picks, is
            // stored as a 4-byte int.
            GameState.extraEventOpponent = (data[i] & 0xff) << 24 
    		| (data[i+1] & 0xff) << 16 
    		| (data[i + 2] & 0xff) << 8 
    		| (data[i + 3] & 0xff);
            i += 4;
            return i;
        }
    }
    /**
     * Draws one visible list row. The list index is rankTopRow + row + 2, and out-of-range rows draw
     * nothing. The row's flag frame is 1 when the boxer is in the list of the current week's event
     * record, and 0 otherwise.
     */
    public static void drawRankingRow(int slot, int row)
    {
    	// rankTopRow 0 with row 0 reads rankOrder[2]. A result below 0 or past the end draws
    	// nothing.
    	int index = GameState.rankTopRow + row;
    	index+= 2;
    	if (index < 0 || index >= GameState.rankOrder.length)
    		return;
        int boxerId = GameState.rankOrder[index];
        int[] eventBoxers = null;
        // Only an event week, whose column 1 is 2, supplies a list, taken from the record named in
        // column 0. Weeks placed for types 4 and 5 hold their own type in column 1, so their
        // boxers are not flagged.
        if (Engine.getBoardValue(GameState.currentWeek, 1)== 2)
        {
            eventBoxers = GameState.eventOpponents[Engine.getBoardValue(GameState.currentWeek, 0)];
        }
        int inEvent = 0;
        if (eventBoxers != null)
        {
            for (int n = 0; n < eventBoxers.length; n++)
            {
                if (eventBoxers[n] != boxerId)
                    continue;
                inEvent = 1;
                break;
            }

        }
        // The selected row gets a highlight frame, plus a second frame 4 slots on when rankUp or
        // rankDown is set.
        if (index == GameState.playerRankSlot)
        {
            int x = GameState.getObjectX(slot);
            int y = GameState.getObjectY(slot) + GameState.rankScrollOffset;
            if (GameState.rankUp)
            {
                GameState.sprites[0].draw(GameState.graphics, 76, x, y, 0);
                x = GameState.getObjectX(slot + 4);
                y = GameState.getObjectY(slot + 4) + GameState.rankScrollOffset;
                GameState.sprites[0].draw(GameState.graphics, 79, x, y, 0);
            }else if(GameState.rankDown){
                GameState.sprites[0].draw(GameState.graphics, 77, x, y, 0);
                x = GameState.getObjectX(slot + 4);
                y = GameState.getObjectY(slot + 4) + GameState.rankScrollOffset;
                GameState.sprites[0].draw(GameState.graphics, 81, x, y, 0);
            }
            else{
                GameState.sprites[0].draw(GameState.graphics, 78, x, y, 0);
            }
        } else
        {
            // Rows other than the player's draw object slot + 5 when tournamentIconOf accepts the
            // boxer.
            if (GameState.tournamentIconOf(boxerId) >= 0)
            {
                GameState.drawObject(slot + 5, 0, GameState.rankScrollOffset);
            }
        }
         // The flag is stored as the frame of the slot object, 1 or 0.
         GameState.screenObjects[slot][4] = (byte)inEvent;
        Engine.drawTextOffset(slot + 1, GameState.encodeUtf8(Engine.getNameString(boxerId)), - 1,  0, GameState.rankScrollOffset);
        // slot + 2 takes heroes[boxerId][1] as its frame, and slot + 3 shows heroes[boxerId][6] as
        // text. Both are shifted by rankScrollOffset like the rest of the row.
        int frameIndex = GameState.heroes[boxerId][1];
         GameState.screenObjects[slot + 2][4] = (byte)frameIndex;
        GameState.drawObject(slot + 2, 0, GameState.rankScrollOffset);
        Engine.drawTextOffset(slot + 3, GameState.encodeUtf8(((new StringBuffer()).append("")).append(GameState.heroes[boxerId][6]).toString()), - 1,  0, GameState.rankScrollOffset);
    }

    public static void drawTournamentList()
    {
    	GameState.drawHeader();
        Engine.drawObjectText(5, 72);
        Engine.drawObjectText(6, 72);
        // Only type-2 rows among 0 to 24 are listed, packed without gaps, three slots each from
        // slot 7. The third shown record therefore uses slots 13 and 14 and label slot 15.
        int shown = 0;
        for (int i = 0; i < 25; i++)
        {
            int slotBase = 7 + shown * 3;
            int labelSlot = 9 + shown * 3;
            if (GameState.eventTable[i][0]== 2)
            {
                // A slot-32 value of 1 draws the record's icon, frame slot 6 + 20 as in its unlock
                // message. Any other value shows slotBase and draws "?" 12 and 6 pixels inside it.
                if (GameState.eventTable[i][32]== 1)
                    GameState.sprites[2].draw(GameState.graphics, GameState.eventTable[i][6]+ 20, GameState.getObjectX(slotBase + 1), GameState.getObjectY(slotBase + 1), 0);
                else
                    GameState.showObject(slotBase);
                Engine.drawObjectText(labelSlot, GameState.eventTable[i][2]);
                if (GameState.eventTable[i][32]!= 1)
                    Engine.drawBytes(1, 0, "?".getBytes(), GameState.getObjectX(slotBase) + 12, GameState.getObjectY(slotBase) + 6, GameState.getObjectWidth(slotBase), GameState.getObjectHeight(slotBase), 0, 0);
                shown++;
            }
        }

        // A negative nameGridRow shows message 57; otherwise message 55 is shown.
        if (GameState.nameGridRow < 0)
        {
            GameEngine.drawLabels(4, 57, 4, - 1);
        } 
        else
        {
            GameEngine.drawLabels(4, 55, 4, 29);
        }
    }

    /**
     * Builds the fixed 4 by 16 trainerTable. A loaded save replaces it, and unlocking type 7
     * records clears column 2.
     */
    public static void initTrainerTable()
    {
        // A new table is allocated on each call, replacing any earlier contents, including those
        // from a loaded save.
        GameState.trainerTable = new int[4][16];
        setTrainerRow(0, 158, 0, 0, 165, 172, 0, 0, 0, 0, 260, 3, 188, 197, 218, 192, 264);
        setTrainerRow(1, 159, 1000, 1, 166, 173, 0, 15, 15, 10, 260, 4, 189, 200, 220, 193, 265);
        setTrainerRow(2, 160, 2000, 1, 167, 174, 15, 0, 0, 15, 261, 5, 190, 203, 222, 194, 266);
        setTrainerRow(3, 161, 5000, 1, 168, 175, 25, 25, 25, 25, 262, 6, 191, 206, 224, 195, 267);
    }

    /**
     * Writes the sixteen values into columns 0 to 15 of the given row in argument order. The row
     * must already exist, which is why initTrainerTable allocates the table first.
     */
    private static void setTrainerRow(int row, int col0, int col1, int col2, int col3, int col4, int col5, int col6, int col7, int col8, int col9, int col10, int col11, 
            int col12, int col13, int col14, int col15)
    {
        GameState.trainerTable[row][0] = col0;
        GameState.trainerTable[row][1] = col1;
        GameState.trainerTable[row][2] = col2;
        GameState.trainerTable[row][3] = col3;
        GameState.trainerTable[row][4] = col4;
        GameState.trainerTable[row][5] = col5;
        GameState.trainerTable[row][6] = col6;
        GameState.trainerTable[row][7] = col7;
        GameState.trainerTable[row][8] = col8;
        GameState.trainerTable[row][9] = col9;
        GameState.trainerTable[row][10] = col10;
        GameState.trainerTable[row][11] = col11;
        GameState.trainerTable[row][12] = col12;
        GameState.trainerTable[row][13] = col13;
        GameState.trainerTable[row][14] = col14;
        GameState.trainerTable[row][15] = col15;
    }
}
