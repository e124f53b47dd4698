/*
 * Persists game data in named record stores and builds a battle from a mission resource file.
 * runLoadAction is the entry point for loads and saves. It records the current control mode in
 * prevMode, resets the loading progress fields, runs restoreGame, loadLevel, a planet load or
 * saveGame, then clears the loading flag and calls state.onLoadFinished. A full saveGame writes
 * four records per slot (state, packed terrain, sprites, units), and restoreGame reads them back
 * in the same order, so each writer's byte layout must match its reader field for field. Options,
 * planet scores, counters and high scores each use their own store.
 */
package com.jalrorel.game.revival2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Enumeration;
import java.util.Vector;

final class MenuHelper {
	/**
	 * Game state object that showProgress redraws through and runLoadAction calls for startLevel
	 * and onLoadFinished; it must be set before either method runs.
	 */
	static GameState state;
	/**
	 * Control mode captured at the start of runLoadAction. saveGame writes it into the state
	 * record and sets controlMode back to it, and loadLevel falls back to it when no view-center
	 * tag was read.
	 */
	private static int prevMode;

	/**
	 * Current save slot: it names the "save" + slot store, selects the summary record slot + 1 in
	 * "option", and slot 4 makes restoreGame set autoSaveLoaded.
	 */
	public static byte slot;
	/**
	 * Per-player count of techs granted by mission files (tags -4 and -5 in loadLevel), saved and
	 * restored as shorts; a fresh mission load does not zero it.
	 */
	public static final short[] techCounts = new short[8];
	/**
	 * Per-player reserved iron, set to 50 on a fresh mission and saved right after reservedGold.
	 */
	public static final int[] reservedIron = new int[8];

	/**
	 * Returns the index of player in BattleController.playerKeys by equals, or -1. saveGame
	 * writes this index and restoreGame indexes playerKeys with it, so the current player must
	 * be in the array.
	 */
	private static byte playerIndexOf(Object player) {
		for (byte i = 0; i < BattleController.playerKeys.length; i++) {
			if (BattleController.playerKeys[i].equals(player))
				return i;
		}
		return -1;
	}

	/**
	 * Combines two bytes, low byte first. Only the low byte is lifted by 256 when negative; the
	 * high byte stays signed. Low -56 and high 1 give 200 | 256 = 456, while low 0 and high -1
	 * give -256.
	 */
	static int toUnsignedShort(byte low, byte high) {
		if (low < 0) {
			return low + 256 | high << 8;
		}
		return high << 8 | low;
	}

	/**
	 * Little-endian: b0 is the lowest-order byte. Negative bytes are raised by 256 before
	 * combining.
	 */
	static int toUnsignedInt(byte b0, byte b1, byte b2, byte b3) {
		int u0 = b0 >= 0 ? b0 : b0 + 256;
		int u1 = b1 >= 0 ? b1 : b1 + 256;
		int u2 = b2 >= 0 ? b2 : b2 + 256;
		int u3 = b3 >= 0 ? b3 : b3 + 256;

		// The top byte is shifted into the sign bit, so a b3 of 128 or more yields a negative int;
		// bytes -1, -1, -1, -1 give -1 and 1, 0, 0, 0 give 1.
		return u0 | u1 << 8 | u2 << 16 | u3 << 24;
	}

	/**
	 * Scans the save stores for one whose state record matches a mission index or scenario and
	 * returns its slot number.
	 */
	public static int findSaveSlot(int index, boolean byScenario) {
		RecordStore recordStore = null;
		try {
			// Only slots 0 to 3 are searched, so slot 4, the one restoreGame flags as
			// autoSaveLoaded, is never returned.
			for (int i = 0; i < 4; i++) {
				try {
					final String name = "save".concat(Integer.toString(i));
					recordStore = RecordStore.open(name, false);
					// This is the same first-record arithmetic restoreGame uses, so it reads the
					// state record of the save. Bytes 0-7 of that record are the round and
					// 8-11 the score, which puts the mission index at byte 12 and the scenario at
					// byte 13.
					final byte[] saveParams = recordStore.getRecord(recordStore.getNextRecordId()
							- recordStore.getNumRecords());
					if ((saveParams != null) && (saveParams.length > 0)) {
						// With byScenario set, the scenario byte is matched; otherwise the mission
						// index is. A slot that can't be opened or read is skipped, and -1 means no
						// slot matched.
						if (byScenario && (saveParams[13] == index)) {
							return i;
						} else if (!byScenario) {
							if (saveParams[12] == index) {
								return i;
							}
						}
					}
				} catch (Exception ignored) {
				} finally {
					Util.closeStore(recordStore);
				}
			}
		} finally {
			Util.closeStore(recordStore);
		}
		return -1;
	}

	/**
	 * Clears the current slot by deleting and reopening its store. Failures in close or delete are
	 * swallowed, so the open always runs, and only it can throw to the caller. The pause separates
	 * the delete from the reopen.
	 */
	private static RecordStore recreateSave(RecordStore recordStore) throws RecordStoreException {
		try {
			recordStore.close();
			RecordStore.delete("save" + slot);
			Thread.sleep(300);
		} catch (Exception ignored) {
		}

		return RecordStore.open("save" + slot, true);
	}

	/**
	 * Record 1 of "option" holds one byte per setting (1 for true), then rank, control, sound,
	 * maxLevel, speed and hint, then one byte per nickname code stored minus 127. With 3 settings
	 * and a two-character nickname the record is 11 bytes, with the nickname at 9 and 10. The
	 * store is opened without create, so loadOptions must have run first.
	 */
	public static void saveOptions() {
		RecordStore recordStore = null;
		short[] nick;
		try {
			recordStore = RecordStore.open("option", false);
			byte[] data = new byte[(GameState.settings.length + 6) + GameState.playerName.length()];
			int x = 0;
			// After this loop x equals the number of settings, so rank goes right after the flag
			// bytes.
			int len = GameState.settings.length;
			for (byte i = 0; i < len; i++) {
				data[i] = GameState.settings[i] ? (byte) 1 : 0;
				x++;
			}
			data[x] = GameState.rankLevel;
			data[++x] = GameState.controlSetting;
			data[++x] = Util.soundSetting;
			data[++x] = GameState.maxLevel;
			data[++x] = GameState.speedSetting;
			// x now points at the hint byte, settings.length + 5, so the nickname loop below
			// writes from settings.length + 6 on.
			data[++x] = GameState.hintSetting;
			nick = Util.toChars(GameState.playerName);
			for (int i = 0; i < nick.length; i++) {
				// The array is sized by character count, so this assumes Util.toChars yields one
				// code per character. Codes 0 to 254 survive the round trip.
				data[1 + x++] = (byte) (nick[i] - 127);
			}
			recordStore.setRecord(1, data, 0, data.length);
		} catch (Exception ignored) {
		} finally {
			Util.closeStore(recordStore);
		}
	}

	/**
	 * Runs one load or save step for an action code. 1 restores the saved slot, 2 and 5 load the
	 * mission file, 3 loads the selected star's planet and starts the level, and 0 and 4 save. An
	 * unknown code runs only the closing steps. Each case swallows its own exceptions, so the
	 * closing steps after the switch run in every case.
	 */
	static void runLoadAction(byte action) {
		// This capture comes before any load or save touches controlMode, because saveGame writes
		// prevMode and restores controlMode from it afterwards.
		prevMode = BattleController.controlMode;
		GameState.loadSteps = 5;
		GameState.loadStep = 0;
		GameState.loadingTextId = 525;
		GameState.menuVisible = false;
		switch (action) {
			case 1: {
				try {
					GameState.loadingTextId = 526;
					restoreGame();
				} catch (Exception ignored) {
				}
				break;
			}

			case 2:
			case 5: {
				try {
					GameState.loadingTextId = 526;
					final int oldLevel = GameState.maxLevel;
					loadLevel(false);
					// Options are written only when loadLevel raised maxLevel and the new value is
					// still below 46, so replaying an earlier mission saves nothing.
					if ((oldLevel < GameState.maxLevel) && (GameState.maxLevel < 46)) {
						saveOptions();
					}
				} catch (Exception ignored) {
				}
				break;
			}

			case 3: {
				try {
					GameState.loadingTextId = 525;
					// A planet load uses loadedMapId + 2 progress steps; map 3 gives 5.
					GameState.loadSteps = (byte) (BattleController.loadedMapId + 2);
					GameState.redrawNeeded = true;
					BattleController.loadPlanet(GameState.selectedStar);
					showProgress(true);
					state.startLevel(true, false);
				} catch (Exception ignored) {
				}
				break;
			}

			case 0: {
				try {
					GameState.loadingTextId = 527;
					saveGame();
					// Only action 0, and only on difficulty 3 with one active player, goes back
					// to the main menu once the game is saved.
					if (GameState.difficulty == 3 && BattleController.chosenHumanPlayers.size() == 1) {
						GameState.showMainMenu();
					}
				} catch (Exception ignored) {
				}
				break;
			}

			case 4: {
				try {
					GameState.loadingTextId = 527;
					saveGame();
				} catch (Exception ignored) {
				}
				break;
			}
		}
		// These run after every action, whether or not it failed, so the loading flag is always
		// cleared and state.onLoadFinished is always called.
		GameState.loading = false;
		BattleController.repaintRequested = true;
		state.onLoadFinished();
		System.gc();
	}

	/**
	 * Fills the whole array from the stream in order. The array length sets how many ints are
	 * read, so the array must have the same size it had when writeInts saved it.
	 */
	private static void readInts(DataInputStream dataIn, int[] data) throws Exception {
		for (int i = 0; i < data.length; i++) {
			data[i] = dataIn.readInt();
		}
	}

	private static void readShorts(DataInputStream dataIn, short[] data) throws Exception {
		for (int i = 0; i < data.length; i++) {
			data[i] = dataIn.readShort();
		}
	}

	/**
	 * Reads column by column: for each second index i it fills every row j. For a 2 x 3 array the
	 * order is [0][0], [1][0], [0][1] and so on, matching writeBytes2D. All rows are taken to be
	 * as long as row 0.
	 */
	private static void readBytes2D(DataInputStream dataIn, byte[][] data) throws Exception {
		for (int i = 0; i < data[0].length; i++) {
			for (int j = 0; j < data.length; j++) {
				data[j][i] = dataIn.readByte();
			}
		}
	}

	/**
	 * Shows the given text with id missionIndex + 12 (mission 5 gives 17) and the current player's
	 * stat 16, which loadLevel fills from computeRank.
	 */
	public static void showBriefing(short text) {
		GameState.showMessage((byte) 0, null, (short) (BattleController.missionIndex + 13 - 1), null,
				new short[]{121}, text, GameData.playerStats[BattleController.currentPlayer][16]);
	}

	/**
	 * Advances loadStep when asked and forces an immediate redraw, so each call shows progress
	 * against the loadSteps total set by the caller.
	 */
	static void showProgress(boolean advanceStep) {
		if (advanceStep) {
			GameState.loadStep++;
		}
		GameState.redrawNeeded = true;
		state.redraw();
	}

	/**
	 * Inverse of pack2D: data[x] goes to [j][i], walking columns first, so in a 3 x 2 grid byte 5
	 * lands at [2][1]. data must hold at least grid.length * grid[0].length bytes; extra bytes are
	 * ignored.
	 */
	private static void unpack2D(byte[] data, byte[][] grid) {
		int x = 0;
		for (int i = 0; i < grid[0].length; i++) {
			for (int j = 0; j < grid.length; j++) {
				grid[j][i] = data[x++];
			}
		}
	}

	/**
	 * Writes every int big-endian in array order, matching readInts.
	 */
	private static void writeInts(int[] data, DataOutputStream dataOut) throws Exception {
		for (int i = 0; i < data.length; i++) {
			dataOut.writeInt(data[i]);
		}
	}

	/**
	 * Writes every short big-endian in array order, matching readShorts.
	 */
	private static void writeShorts(short[] data, DataOutputStream dataOut) throws Exception {
		for (int i = 0; i < data.length; i++) {
			dataOut.writeShort(data[i]);
		}
	}

	/**
	 * Same column-first order as readBytes2D, so a grid written here reads back unchanged into an
	 * array of the same shape.
	 */
	private static void writeBytes2D(byte[][] data, DataOutputStream dataOut) throws Exception {
		for (int i = 0; i < data[0].length; i++) {
			for (int j = 0; j < data.length; j++) {
				dataOut.writeByte(data[j][i]);
			}
		}
	}

	/**
	 * Element [j][i] lands at grid.length * i + j; in a 3 x 2 array, [2][1] goes to index 5. data
	 * must hold at least grid.length * grid[0].length bytes.
	 */
	private static void pack2D(byte[][] grid, byte[] data) {
		// The bytes are packed into a scratch array first and then copied, so only the first
		// packed.length bytes of data change.
		final byte[] packed = new byte[grid.length * grid[0].length];
		for (int i = 0; i < grid[0].length; i++) {
			for (int j = 0; j < grid.length; j++) {
				packed[grid.length * i + j] = grid[j][i];
			}
		}
		System.arraycopy(packed, 0, data, 0, packed.length);
	}

	/**
	 * Opens "option" with create, so this is the call that makes the store exist for saveOptions
	 * and saveGame, which open it without create.
	 */
	public static void loadOptions() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.open("option", true);
			if (recordStore.getNumRecords() > 0) {
				final byte[] data = recordStore.getRecord(1);
				int x = 0;
				final int len = GameState.settings.length;
				for (int i = 0; i < len; i++) {
					// Each setting is true only when its byte is exactly 1.
					GameState.settings[x++] = data[i] == 1;
				}
				GameState.rankLevel = data[x++];
				GameState.controlSetting = data[x++];
				Util.soundSetting = data[x++];
				GameState.maxLevel = data[x++];
				GameState.speedSetting = data[x++];
				GameState.hintSetting = data[x++];
				// The nickname length is whatever bytes remain after the six fixed values. Adding
				// 127 undoes the shift in saveOptions, and the codes go to nicknameCodes, not
				// playerName.
				GameState.nicknameCodes = new short[data.length - x];
				for (int i = 0; i < GameState.nicknameCodes.length; i++) {
					GameState.nicknameCodes[i] = (short) (data[x++] + 127);
				}
			} else {
				// A new store gets five empty records; saveOptions and saveGame only overwrite
				// records by id and never add any here.
				recordStore.addRecord(null, 0, 0);
				for (int i = 0; i <= 3; i++) {
					recordStore.addRecord(null, 0, 0);
				}
			}
		} catch (Exception ignored) {
		} finally {
			Util.closeStore(recordStore);
		}
	}

	/**
	 * Parses a mission file. With restore set it reads only the header and the win and lose
	 * conditions. Otherwise it also sets up players, units, sites, fog and the mini map. Any parse
	 * exception ends the parse silently, and the steps after the try still run.
	 */
	private static void loadLevel(boolean restore) {
		DataInputStream dataIn = null;
		byte code = 0;
		boolean suppressMessage = false;
		boolean viewCentered = false;
		boolean fastMode = false;
		try {
			// Missions above 46 come from "/dat/missions", the rest from "/dat/m", each picked by
			// missionIndex.
			if (BattleController.missionIndex > 46) {
				dataIn = Util.openResource("/dat/missions", BattleController.missionIndex);
			} else {
				dataIn = Util.openResource("/dat/m", BattleController.missionIndex);
			}
			// The first byte is the mission number, used as the scenario for missions above 46.
			// Four little-endian bytes of planet number follow, and they replace Util.planetNumber
			// even on restore.
			final int mission = dataIn.readByte();
			Util.planetNumber = toUnsignedInt(dataIn.readByte(), dataIn.readByte(), dataIn.readByte(),
					dataIn.readByte());
			if (!restore) {
				if (BattleController.missionIndex <= 46) {
					BattleController.scenario = 0;
				} else {
					Util.planetNumber = 0;
					Util.bonus = 0;
					BattleController.scenario = (byte) mission;
				}
			}
			// optional header markers, followed by the map type byte
			code = dataIn.readByte();
			short seed = -1;
			byte allyPlayer = -1;
			// Each marker is tested once, in the order -15, -26, -28, -27, so a file must list
			// them in that order. A -15 written after -26 would be taken as the map type byte.
			if (code == -15) {
				fastMode = true;
				code = dataIn.readByte();
			}
			if (code == -26) {
				suppressMessage = true;
				code = dataIn.readByte();
			}
			if (code == -28) {
				allyPlayer = dataIn.readByte();
				code = dataIn.readByte();
			}
			if (code == -27) {
				// The seed is two bytes, low first.
				seed = (short) toUnsignedShort(dataIn.readByte(), dataIn.readByte());
				code = dataIn.readByte();
			}
			// The rules and actions always come from this file; fast mode keeps the current map and
			// players.
			BattleController.winConditions.clear();
			BattleController.loseConditions.clear();
			// A fresh full load resets the controller and session, loads the map named by the map
			// type byte and sets difficulty to 0. A later -16 tag for the current player can set
			// the difficulty again.
			if (!fastMode && !restore) {
				BattleController.resetState();
				// a new mission starts at round 1 with no techs but those its file grants
				BattleController.resetSession();
				BattleController.loadedMapId = code;
				BattleController.loadMap(BattleController.loadedMapId);
				GameState.difficulty = 0;
			}
			BattleController.allyPlayer = allyPlayer;
			// The file's seed applies only to a fresh load; a restore keeps the seed read from the
			// save.
			if ((seed != -1) && !restore) {
				BattleController.seed = seed;
			}
			// After the map byte an optional -14 sets conditionMode before the condition lists.
			code = dataIn.readByte();
			if (code == -14) {
				BattleController.conditionMode = dataIn.readByte();
				code = dataIn.readByte();
			}
			// -6 opens the win list: code and value pairs up to -12. The code decides the value's
			// shape: one byte as an Integer, byte pairs joined by ';', a byte and a short, lists
			// ending in -12, a short as an Integer, or two or three shorts or three bytes joined
			// by ';'. Any other code stores null. For example, code 0 followed by bytes 3 and 5
			// stores "3;5".
			if (code == -6) {
				code = dataIn.readByte();
				while (code != -12) {
					Object value = null;
					switch (code) {
						case 6:
						case 7: {
							value = new Integer(dataIn.readByte());
							break;
						}
						case 0:
						case 13:
						case 23:
						case 24: {
							value = dataIn.readByte() + ";" + dataIn.readByte();
							break;
						}
						case 1:
						case 4: {
							value = dataIn.readByte() + ";" + toUnsignedShort(dataIn.readByte(),
									dataIn.readByte());
							break;
						}
						case 2:
						case 5:
						case 8: {
							byte b = dataIn.readByte();
							value = new StringBuffer();
							// The first byte of each entry is the low byte of its first short, so
							// a low byte of -12 ends the list. Bytes 10, 0, 4, 0, -12 give
							// "10;4;".
							while (b != -12) {
								((StringBuffer) value).append(toUnsignedShort(b, dataIn.readByte())).append(';');
								((StringBuffer) value).append(toUnsignedShort(dataIn.readByte(),
										dataIn.readByte())).append(';');
								b = dataIn.readByte();
							}
							value = ((StringBuffer) value).toString();
							break;
						}
						case 14:
						case 15:
						case 22: {
							byte b = dataIn.readByte();
							value = new StringBuffer();
							while (b != -12) {
								((StringBuffer) value).append(toUnsignedShort(b, dataIn.readByte())).append(';');
								b = dataIn.readByte();
							}
							value = ((StringBuffer) value).toString();
							break;
						}
						case 11:
						case 16: {
							value = new Integer(toUnsignedShort(dataIn.readByte(),
									dataIn.readByte()));
							break;
						}
						case 17:
						case 19:
						case 20:
						case 21: {
							value = toUnsignedShort(dataIn.readByte(), dataIn.readByte()) + ";" +
									toUnsignedShort(dataIn.readByte(), dataIn.readByte());
							break;
						}
						case 18: {
							value = toUnsignedShort(dataIn.readByte(), dataIn.readByte()) + ";" +
									toUnsignedShort(dataIn.readByte(), dataIn.readByte()) + ";" +
									toUnsignedShort(dataIn.readByte(), dataIn.readByte());
							break;
						}
						case 25:
						case 26:
						case 27:
						case 28: {
							value = dataIn.readByte() + ";" + dataIn.readByte() + ";" + dataIn.readByte();
							break;
						}
					}
					BattleController.winConditions.put(new Integer(code), value);
					code = dataIn.readByte();
				}
				code = dataIn.readByte();
			}
			// -24 opens the lose list in the same way. Only code 3 builds a comma-separated list,
			// and codes not handled store null.
			if (code == -24) {
				code = dataIn.readByte();
				while (code != -12) {
					Object value = null;
					switch (code) {
						case 1:
						case 9: {
							value = dataIn.readByte() + ";" + dataIn.readByte();
							break;
						}
						case 0: {
							value = toUnsignedShort(dataIn.readByte(), dataIn.readByte()) + ";" +
									toUnsignedShort(dataIn.readByte(), dataIn.readByte());
							break;
						}
						case 2: {
							value = new Integer(toUnsignedShort(dataIn.readByte(),
									dataIn.readByte()));
							break;
						}
						case 3: {
							byte b = dataIn.readByte();
							value = new StringBuffer();
							while (b != -12) {
								((StringBuffer) value).append(toUnsignedShort(b, dataIn.readByte())).append(',');
								b = dataIn.readByte();
							}
							value = ((StringBuffer) value).toString();
							break;
						}
						case 4: {
							value = toUnsignedShort(dataIn.readByte(), dataIn.readByte()) + ";" +
									toUnsignedShort(dataIn.readByte(), dataIn.readByte()) + ";" +
									toUnsignedShort(dataIn.readByte(), dataIn.readByte());
							break;
						}
						case 5:
						case 6:
						case 7:
						case 8: {
							value = dataIn.readByte() + ";" + dataIn.readByte() + ";" + dataIn.readByte();
							break;
						}
					}
					BattleController.loseConditions.put(new Integer(code), value);
					code = dataIn.readByte();
				}
				code = dataIn.readByte();
			}
			// A restore needs only the conditions, ally and condition mode from the file. The
			// return skips everything below, including the rank update, selectStartState and the
			// briefing, though the finally still closes the stream.
			if (restore) {
				return;
			}
			// A mission load uses loadedMapId + 3 progress steps.
			GameState.loadSteps = (byte) (BattleController.loadedMapId + 3);
			showProgress(true);
			// Player 7 is the neutral player and is never added to activePlayers below.
			BattleController.neutralPlayer = 7;
			if (!fastMode) {
				// Raises maxLevel to a built-in mission's index; runLoadAction persists the new value
				// only while it is below 46.
				if (!((BattleController.missionIndex > 46) || (GameState.maxLevel >= BattleController.missionIndex))) {
					GameState.maxLevel = (byte) BattleController.missionIndex;
				}
				// Player lists are cleared so that the first player section becomes the only human
				// player.
				BattleController.chosenHumanPlayers.removeAllElements();
				BattleController.humanPlayers.removeAllElements();
				BattleController.activePlayers.removeAllElements();
				// Sets fresh start values for every player; techCounts is not reset here.
				for (byte i = 0; i < BattleController.playerKeys.length; i++) {
					Cursor.ironStock[i] = 100;
					BattleController.goldStock[i] = 100;
					BattleController.reservedGold[i] = 50;
					reservedIron[i] = 50;
					GameData.playerLevels[i] = 0;
				}
			}
			showProgress(true);
			// one section per player until the end marker
			while (code != -31) {
				// Each section starts with its player byte, which indexes the per-player arrays
				// and playerKeys.
				final byte player = dataIn.readByte();
				if (!fastMode) {
					// The first section in a non-fast load becomes the human and current player
					// and gets level 4.
					if (BattleController.humanPlayers.size() == 0) {
						BattleController.chosenHumanPlayers.addElement(new Byte(player));
						BattleController.humanPlayers.addElement(new Byte(player));
						BattleController.currentPlayer = player;
						BattleController.currentPlayerKey = BattleController.playerKeys[player];
						GameData.playerLevels[player] = 4;
					}
					BattleController.reputations[player] = (byte) GameData.playerData[player][5];
					BattleController.initiative[player] = (byte) Util.randomRange(0, 5);
					// Missions above 46 grant the building and unit named in playerData columns 2
					// and 3; -1 means none.
					if (BattleController.missionIndex > 46) {
						if (GameData.playerData[player][2] != -1) {
							Cursor.buildingFlags[GameData.playerData[player][2]] = Util.setBit(
									Cursor.buildingFlags[GameData.playerData[player][2]], player, true);
						}
						if (GameData.playerData[player][3] != -1) {
							Cursor.unitFlags[GameData.playerData[player][3]] = Util.setBit(
									Cursor.unitFlags[GameData.playerData[player][3]], player, true);
						}
					}
				}
				// The contains check keeps a player that has several sections, or one already
				// listed in fast mode, from being added twice.
				if (!BattleController.activePlayers.contains(new Byte(player)) && (player != 7)) {
					BattleController.activePlayers.addElement(new Byte(player));
				}
				// Tags run until -12; each case reads exactly its own bytes, so a tag this switch
				// does not handle leaves its data to be read as the next tag.
				byte tag = dataIn.readByte();
				while (tag != -12) {
					switch (tag) {
						// -35 holds pairs of another player and the relation value toward them, up
						// to -12.
						case -35: {
							byte other = dataIn.readByte();
							while (other != -12) {
								BattleController.relations[player][other] = dataIn.readByte();
								other = dataIn.readByte();
							}
							break;
						}
						case -34: {
							BattleController.reputations[player] = dataIn.readByte();
							break;
						}
						// -33 removes units by id, each id two bytes with the low byte first.
						case -33: {
							byte b = dataIn.readByte();
							while (b != -12) {
								BattleController.removeUnit(BattleController.getUnit(
										(short) toUnsignedShort(b, dataIn.readByte())));
								b = dataIn.readByte();
							}
							break;
						}
						// -32 centers the view on a column and row. Setting viewCentered keeps
						// selectStartState from running later, and with several pairs the last one
						// wins.
						case -32: {
							short s = (short) dataIn.readByte();
							while (s != -12) {
								short centerCol = (short) toUnsignedShort((byte) s, dataIn.readByte());
								short centerRow = (short) toUnsignedShort(dataIn.readByte(), dataIn.readByte());
								BattleController.controlMode = 0;
								viewCentered = true;
								BattleController.centerOn(centerCol, centerRow);
								s = (short) dataIn.readByte();
							}
							break;
						}
						// -18 fills restrictUnits[player] from index 0 up to the -12; entries past
						// those read keep their earlier values. -17 does the same for
						// restrictSites.
						case -18: {
							byte b = dataIn.readByte();
							byte n = 0;
							while (b != -12) {
								Cursor.restrictUnits[player][n] = b;
								b = dataIn.readByte();
								n++;
							}
							break;
						}
						case -17: {
							byte b = dataIn.readByte();
							byte n = 0;
							while (b != -12) {
								Cursor.restrictSites[player][n] = b;
								b = dataIn.readByte();
								n++;
							}
							break;
						}
						// For the current player the byte is the game difficulty; for other
						// players it is added to the difficulty to give their level. Difficulty 2
						// and byte 1 give level 3, so the current player's -16 must come before
						// the others' to count.
						case -16: {
							if (BattleController.currentPlayer == player) {
								GameState.difficulty = dataIn.readByte();
							} else {
								GameData.playerLevels[player] = (byte) (dataIn.readByte() + GameState.difficulty);
							}
							break;
						}
						// Stocks are unsigned shorts, low byte first, then narrowed to short.
						case -11: {
							Cursor.ironStock[player] = (short) toUnsignedShort(dataIn.readByte(), dataIn.readByte());
							break;
						}
						case -10: {
							BattleController.goldStock[player] = (short) toUnsignedShort(dataIn.readByte(),
									dataIn.readByte());
							break;
						}
						case -5: {
							for (byte b = dataIn.readByte(); b != -12; b = dataIn.readByte()) {
								Cursor.unitFlags[b] = Util.setBit(Cursor.unitFlags[b], player, true);
								// Upgrades 1, 2 and 3 (and building 12 below) are granted without
								// counting toward techCounts. Queue slots 0 and 1 holding the granted
								// item are cleared.
								if (b != 1 && b != 2 && b != 3) {
									techCounts[player]++;
								}
								for (byte n = 0; n < 2; n++) {
									if (Cursor.restrictUnits[player][n] == b) {
										Cursor.restrictUnits[player][n] = -1;
									}
								}
							}
							break;
						}
						// -4 grants buildings as -5 grants units. Building 12 does not count, and
						// matching entries in restrictSites slots 0 and 1 are cleared.
						case -4: {
							for (byte b = dataIn.readByte(); b != -12; b = dataIn.readByte()) {
								Cursor.buildingFlags[b] = Util.setBit(Cursor.buildingFlags[b], player, true);
								if (b != 12) {
									techCounts[player]++;
								}
								for (byte n = 0; n < 2; n++) {
									if (Cursor.restrictSites[player][n] == b) {
										Cursor.restrictSites[player][n] = -1;
									}
								}
							}
							break;
						}
						case -3: {
							// owned map rectangles given as corner coordinates
							for (short s = (short) dataIn.readByte(); s != -12; s = (short) dataIn.readByte()) {
								short left = (short) toUnsignedShort((byte) s, dataIn.readByte());
								short top = (short) toUnsignedShort(dataIn.readByte(), dataIn.readByte());
								short right = (short) toUnsignedShort(dataIn.readByte(), dataIn.readByte());
								short bottom = (short) toUnsignedShort(dataIn.readByte(), dataIn.readByte());
								// Width and height include both corners: left 2 and right 5 reveal
								// 4 columns.
								BattleController.revealArea(BattleController.minimapGraphics, 2, 2,
										BattleController.minimapWidth, BattleController.minimapHeight, left, top,
										right - left + 1, bottom - top + 1, player);
								if (GameState.doubleBuffered) {
									BattleController.revealArea(BattleController.overviewGraphics,
											BattleController.overviewDotWidth, BattleController.overviewDotHeight,
											BattleController.overviewWidth, BattleController.overviewHeight, left, top,
											right - left + 1, bottom - top + 1, player);
								}
							}
							break;
						}
						// -2 lists units. Each unit is four shorts, low first, then optional
						// markers in fixed order: -19 seen-by list, -20 targetX, -21 targetY, -25
						// carrier, -29 group. The seen-by list ends at the next marker or -12.
						// After the markers, b holds the next unit's first byte or the -12 that
						// ends the list, so a seen-by list ended by -12 also ends the units.
						case -2: {
							byte b = dataIn.readByte();
							while (b != -12) {
								Unit u = new Unit(player, (short) toUnsignedShort(b, dataIn.readByte()),
										(short) toUnsignedShort(dataIn.readByte(), dataIn.readByte()),
										(byte) toUnsignedShort(dataIn.readByte(), dataIn.readByte()),
										(byte) toUnsignedShort(dataIn.readByte(), dataIn.readByte()), (short) 0);
								b = dataIn.readByte();
								if (b == -19) {
									for (b = dataIn.readByte(); b != -20 && b != -21 && b != -25 && b != -29
											&& b != -12; b = dataIn.readByte()) {
										u.seenBy = Util.setBit(u.seenBy, b, true);
									}
								}
								if (b == -20) {
									u.targetX = (short) toUnsignedShort(dataIn.readByte(), dataIn.readByte());
									b = dataIn.readByte();
								}
								if (b == -21) {
									u.targetY = (short) toUnsignedShort(dataIn.readByte(), dataIn.readByte());
									b = dataIn.readByte();
								}
								if (b == -25) {
									u.carrierId = (short) toUnsignedShort(dataIn.readByte(), dataIn.readByte());
									b = dataIn.readByte();
								}
								short group;
								if (b == -29) {
									group = (short) toUnsignedShort(dataIn.readByte(), dataIn.readByte());
									b = dataIn.readByte();
								} else {
									group = -1;
								}
								// A unit with no seen-by bits gets true as the third argument; a
								// missing group marker gives group -1.
								BattleController.placeUnitAt(u, group, u.seenBy == 0);
							}
							break;
						}
						// -1 lists sites. A -7 pattern number plus 69 names the site, otherwise it
						// gets a random name. -9 gives a 3 x 3 tile block, -22 a seen-by list up
						// to -12, and -30 a group. New sites start with health 10.
						case -1: {
							byte b = dataIn.readByte();
							while (b != -12) {
								short spriteX = (short) toUnsignedShort(b, dataIn.readByte());
								short spriteY = (short) toUnsignedShort(dataIn.readByte(), dataIn.readByte());
								b = dataIn.readByte();
								SpriteState sprite;
								if (b == -7) {
									short pattern = (short) (toUnsignedShort(dataIn.readByte(), dataIn.readByte()) + 69);
									sprite = new SpriteState(player, spriteX, spriteY, (short) 10,
											Util.nameFromNumber(pattern));
									b = dataIn.readByte();
								} else {
									sprite = new SpriteState(player, spriteX, spriteY, (short) 10,
											Util.randomName());
								}
								if (b == -9) {
									for (int i = 0; i < 3; i++) {
										for (int j = 0; j < 3; j++) {
											sprite.tiles[i][j] = dataIn.readByte();
										}
									}
									b = dataIn.readByte();
								}
								if (b == -22) {
									for (byte flag = dataIn.readByte(); flag != -12; flag = dataIn.readByte()) {
										sprite.seenBy = Util.setBit(sprite.seenBy, flag, true);
									}
									b = dataIn.readByte();
								}
								short group;
								if (b == -30) {
									group = (short) toUnsignedShort(dataIn.readByte(), dataIn.readByte());
									b = dataIn.readByte();
								} else {
									group = -1;
								}
								BattleController.placePiece(sprite, group);
							}
							break;
						}
					}
					tag = dataIn.readByte();
				}
				// After a section's -12, the next byte is another player or the -31 that ends the
				// file.
				code = dataIn.readByte();
			}
			// who sees whom follows the relations just loaded, before the mini map is drawn
			BattleController.updateRelationMasks();
			BattleController.buildMapPreview();
			BattleController.drawMinimap(BattleController.minimapGraphics, 2, 2, BattleController.minimapWidth,
					BattleController.minimapHeight);
			if (GameState.doubleBuffered) {
				BattleController.drawMinimap(BattleController.overviewGraphics, BattleController.overviewDotWidth,
						BattleController.overviewDotHeight, BattleController.overviewWidth, BattleController.overviewHeight);
			}
			showProgress(true);
		} catch (Exception e) {
		} finally {
			try {
				dataIn.close();
			} catch (Exception ignored) {
			}
		}
		// Stat 16 of each active player is set from computeRank, the value showBriefing displays.
		for (int h = 0; h < BattleController.activePlayers.size(); h++) {
			byte player = (Byte) BattleController.activePlayers.elementAt(h);
			GameData.playerStats[player][16] = (short) GameData.computeRank(player);
		}
		// Without a -32 tag, selectStartState picks the first unit or site of the current player
		// and sets controlMode itself.
		if (!viewCentered) {
			BattleController.controlMode = prevMode;
			selectStartState();
		}
		// Fast mode refreshes visibility and shows briefing text 184 unless the file carried -26.
		if (fastMode) {
			BattleController.updateVisibility(true, false);
			if (!suppressMessage) {
				showBriefing((short) 184);
			}
		}
	}

	/**
	 * Rewrites "planetg" with every star score as an int key and a short value in one record.
	 * Deleting first leaves only this record, which loadPlanetData reads as record 1. With under
	 * 2000 bytes free it shows message 273 and returns; the old data is gone by then.
	 */
	static void savePlanetData() {
		RecordStore recordStore = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				RecordStore.delete("planetg");
				Thread.sleep(100L);
			} catch (Exception ignored) {
			}
			recordStore = RecordStore.open("planetg", true);
			if (recordStore.getSizeAvailable() < 2000) {
				GameState.showMessage((byte) 0, null, (short) 273, null, new short[]{121},
						(short) 189, 0);
				GameState.saveFinished = true;
				return;
			}
			DataOutputStream dataOut = new DataOutputStream(baos);
			for (Enumeration e = GameState.starScores.keys(); e.hasMoreElements(); ) {
				Integer key = (Integer) e.nextElement();
				Short value = (Short) GameState.starScores.get(key);
				// Keys whose value is null are skipped, so every pair written has both parts.
				if (value != null) {
					dataOut.writeInt(key);
					dataOut.writeShort(value);
				}
			}
			byte[] data = baos.toByteArray();
			recordStore.addRecord(data, 0, data.length);
		} catch (Exception ignored) {
		} finally {
			Util.closeStore(recordStore);
			System.gc();
		}
	}

	static void loadPlanetData() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.open("planetg", false);
			DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
			// Reads until end of data. Entries are added to starScores without clearing it, and
			// a trailing key without its value is dropped.
			while (true) {
				Integer key = new Integer(dataIn.readInt());
				Short value = new Short(dataIn.readShort());
				GameState.starScores.put(key, value);
			}
		} catch (EOFException ignored) {
		} catch (Exception ignored) {
		} finally {
			// A missing store or record ends in the catch, leaving starScores as it was.
			Util.closeStore(recordStore);
		}
	}

	/**
	 * Record 1 of "counters" keeps the trial counters and check results (GameData.settings) and their
	 * base over a restart: the base, then each key and value.
	 */
	static void saveCounters() {
		RecordStore recordStore = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(baos);
			dataOut.writeInt(GameState.baseCount);
			// Values are cast to String, so GameData.settings must hold only String values.
			for (Enumeration e = GameData.settings.keys(); e.hasMoreElements(); ) {
				String key = (String) e.nextElement();
				dataOut.writeUTF(key);
				dataOut.writeUTF((String) GameData.settings.get(key));
			}
			byte[] data = baos.toByteArray();
			recordStore = RecordStore.open("counters", true);
			// The first save adds the record; later saves overwrite record 1 in place.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}
		} catch (Exception ignored) {
		} finally {
			Util.closeStore(recordStore);
		}
	}

	/**
	 * Reads the base count, then key and value pairs until end of data, which arrives as an
	 * exception caught below. Entries are merged into GameData.settings without clearing it.
	 */
	static void loadCounters() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.open("counters", false);
			DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
			GameState.baseCount = dataIn.readInt();
			// reads until end of data
			while (true) {
				GameData.settings.put(dataIn.readUTF(), dataIn.readUTF());
			}
		} catch (Exception ignored) {
		} finally {
			Util.closeStore(recordStore);
		}
	}

	/**
	 * Reads the high score table: record 1 has a count byte and each name as a length byte and its
	 * bytes, and record 2 has one int score per name.
	 */
	public static void loadRecords() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.open("records", false);
			DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
			// Counts and name lengths are signed bytes, so they must stay at or below 127 to read
			// back as written.
			int len = dataIn.readByte();
			GameState.recordNames = new String[len];
			GameState.recordScores = new int[len];
			for (int i = 0; i < len; i++) {
				byte[] nameBytes = new byte[dataIn.readByte()];
				dataIn.read(nameBytes);
				// Names decode with the platform default charset, the same one saveRecords uses in
				// getBytes.
				GameState.recordNames[i] = new String(nameBytes);
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(2));
			dataIn = new DataInputStream(bais);
			readInts(dataIn, GameState.recordScores);
			bais.close();
		} catch (Exception ignored) {
		} finally {
			Util.closeStore(recordStore);
			System.gc();
		}
	}

	/**
	 * Deletes and recreates "records", then writes names and scores as two records in the layout
	 * loadRecords reads.
	 */
	public static void saveRecords() {
		RecordStore recordStore = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				RecordStore.delete("records");
				Thread.sleep(100L);
			} catch (Exception ignored) {
			}
			recordStore = RecordStore.open("records", true);
			DataOutputStream dataOut = new DataOutputStream(baos);
			int len = GameState.recordNames.length;
			dataOut.writeByte(len);
			for (int i = 0; i < len; i++) {
				dataOut.writeByte(GameState.recordNames[i].length());
				dataOut.write(GameState.recordNames[i].getBytes());
			}
			byte[] data = baos.toByteArray();
			recordStore.addRecord(data, 0, data.length);
			// dataOut writes into baos, so resetting baos makes the second record hold only the
			// scores.
			baos.reset();
			writeInts(GameState.recordScores, dataOut);
			data = baos.toByteArray();
			recordStore.addRecord(data, 0, data.length);
			baos.close();
			System.gc();
		} catch (Exception ignored) {
		} finally {
			Util.closeStore(recordStore);
			System.gc();
		}
	}

	/**
	 * Clears the slot store and writes four records: state, terrain, sprites and units. It then
	 * stores a six-byte summary in the "option" record slot + 1.
	 */
	private static void saveGame() throws Exception {
		RecordStore recordStore = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			recordStore = RecordStore.open("save" + slot, true);
			// Each save deletes and re-adds four records, so record ids keep rising; once the next
			// id passes 50 the store is recreated.
			if (recordStore.getNextRecordId() > 50) {
				recordStore = recreateSave(recordStore);
			}
			// Every existing record is deleted so that only this save's four records remain, which
			// restoreGame's id arithmetic needs. If enumeration or deletion fails, the store is
			// recreated instead.
			try {
				RecordReader reader = recordStore.enumerateRecords(null, null, false);
				while (reader.hasNext()) {
					recordStore.deleteRecord(reader.nextId());
				}
				Thread.sleep(100L);
			} catch (Exception ignored) {
				recordStore = recreateSave(recordStore);
			}
			showProgress(true);
			// With under 2000 bytes free the save stops after showing message 273; the old records
			// are already deleted, and the option summary is not written.
			if (recordStore.getSizeAvailable() < 2000) {
				GameState.showMessage((byte) 0, null, (short) 273, null, new short[]{121},
						(short) 189, 0);
				GameState.saveFinished = true;
				return;
			}
			DataOutputStream dataOut = new DataOutputStream(baos);
			// The round fills bytes 0-7 and the score 8-11, so the mission index lands at 12 and
			// the scenario at 13, the offsets findSaveSlot reads.
			dataOut.writeLong(BattleController.roundNumber);
			dataOut.writeInt(Util.planetNumber);
			dataOut.writeByte(BattleController.missionIndex);
			dataOut.writeByte(BattleController.scenario);
			dataOut.writeByte(GameState.difficulty);
			// This is the mode captured in runLoadAction before saving, not the current one.
			// restoreGame puts it back into BattleController.controlMode.
			dataOut.writeByte(prevMode);
			dataOut.writeByte(BattleController.loadedMapId);
			dataOut.writeByte(BattleController.activePlayers.size());
			// The current player is written as its index in playerKeys, and restoreGame looks the
			// key up again from it.
			dataOut.writeByte(playerIndexOf(BattleController.currentPlayerKey));
			// activePlayers, chosenHumanPlayers and humanPlayers are each written as a count byte
			// and then one byte per player, in the order restoreGame reads them.
			for (int i = 0; i < BattleController.activePlayers.size(); i++) {
				dataOut.writeByte(((Byte) BattleController.activePlayers.elementAt(i)).byteValue());
			}
			dataOut.writeByte(BattleController.chosenHumanPlayers.size());
			for (int i = 0; i < BattleController.chosenHumanPlayers.size(); i++) {
				dataOut.writeByte(((Byte) BattleController.chosenHumanPlayers.elementAt(i)).byteValue());
			}
			dataOut.writeByte(BattleController.humanPlayers.size());
			for (int i = 0; i < BattleController.humanPlayers.size(); i++) {
				dataOut.writeByte(((Byte) BattleController.humanPlayers.elementAt(i)).byteValue());
			}
			dataOut.writeByte(BattleController.turnIndex);
			// restoreGame reads this byte and discards it, always setting neutralPlayer 7.
			dataOut.writeByte(BattleController.neutralPlayer);
			// Camera coordinates are stored as single bytes, so they must fit from -128 to 127.
			dataOut.writeByte(BattleController.cameraX);
			dataOut.writeByte(BattleController.cameraY);

			dataOut.writeShort(BattleController.seed);
			dataOut.writeBoolean(BattleController.fogOfWar);
			writeInts(BattleController.goldStock, dataOut);
			writeInts(Cursor.ironStock, dataOut);
			writeInts(BattleController.reservedGold, dataOut);
			writeInts(reservedIron, dataOut);
			// Flag and level arrays are written raw, and restoreGame reads them back into arrays
			// of the same size.
			dataOut.write(Cursor.unitFlags);
			dataOut.write(Cursor.buildingFlags);
			dataOut.write(GameData.playerLevels);
			writeShorts(techCounts, dataOut);
			writeShorts(Cursor.researchKind, dataOut);
			dataOut.write(BattleController.researchTarget);
			writeShorts(BattleController.researchProgress, dataOut);
			// playerStats is written column first, like writeBytes2D, and restoreGame reads it
			// with the same loops.
			for (int i = 0; i < GameData.playerStats[0].length; i++) {
				for (int j = 0; j < GameData.playerStats.length; j++) {
					dataOut.writeShort(GameData.playerStats[j][i]);
				}
			}
			writeBytes2D(Cursor.restrictSites, dataOut);
			writeBytes2D(Cursor.restrictUnits, dataOut);
			for (int i = 0; i < BattleController.statCounters.length; i++) {
				writeInts(BattleController.statCounters[i], dataOut);
			}
			writeBytes2D(BattleController.relations, dataOut);
			writeBytes2D(BattleController.negotiationDelays, dataOut);
			writeBytes2D(BattleController.treatyOffers, dataOut);
			writeBytes2D(BattleController.relationOverrides, dataOut);
			dataOut.write(BattleController.reputations);
			dataOut.write(BattleController.initiative);
			dataOut.writeShort(BattleController.selectedId);
			// No focused unit is written as -1, which restoreGame turns back into null.
			if (BattleController.focusedUnit == null) {
				dataOut.writeShort(-1);
			} else {
				dataOut.writeShort(BattleController.focusedUnit.id);
			}
			// Stacks are a count byte, then each key short, a member count byte and the member
			// ids. Both counts are signed bytes, so each must stay at or below 127.
			dataOut.writeByte(BattleController.stacksByCell.size());
			for (Enumeration e = BattleController.stacksByCell.keys(); e.hasMoreElements(); ) {
				final Short key = (Short) e.nextElement();
				final Vector members = (Vector) BattleController.stacksByCell.get(key);
				dataOut.writeShort(key.shortValue());
				dataOut.writeByte(members.size());
				for (int i = 0; i < members.size(); i++) {
					dataOut.writeShort(((Short) members.elementAt(i)).shortValue());
				}
			}
			// The state record is complete; resetting baos makes the sprite record start empty.
			byte[] data = baos.toByteArray();
			baos.reset();
			recordStore.addRecord(data, 0, data.length);
			System.gc();
			showProgress(true);
			// Terrain is packed column first by pack2D and added directly, bypassing dataOut, so
			// baos stays empty for the sprite record.
			data = new byte[BattleController.cellTerrain.length * BattleController.cellTerrain[0].length];
			pack2D(BattleController.cellTerrain, data);
			recordStore.addRecord(data, 0, data.length);
			showProgress(true);
			// The sprite and unit records each begin with a 0 byte that restoreGame reads and
			// skips.
			dataOut.writeByte(0);
			for (Enumeration e = BattleController.piecesByPlayer.elements(); e.hasMoreElements(); ) {
				Vector sprites = (Vector) e.nextElement();
				if ((sprites == null) || (sprites.size() == 0)) {
					continue;
				}
				for (int i = 0; i < sprites.size(); i++) {
					SpriteState s = (SpriteState) BattleController.objectsById.get(sprites.elementAt(i));
					final int nameLength = s.name.length;
					int storedLength = nameLength;
					// Names are capped at 100 codes, each stored minus 127; restoreGame adds the
					// 127 back.
					if (nameLength > 100) {
						storedLength = 100;
					}
					dataOut.writeByte(storedLength);
					for (int j = 0; j < storedLength; j++) {
						dataOut.writeByte(s.name[j] - 127);
					}
					dataOut.writeShort(s.id);
					dataOut.writeByte(s.owner);
					dataOut.writeByte(s.cellX);
					dataOut.writeByte(s.cellY);
					dataOut.writeShort(s.health);
					dataOut.writeByte(s.seenBy);
					dataOut.writeByte(s.trainingOrder);
					dataOut.writeByte(s.trainingType);
					dataOut.writeShort(s.buildProgress);
					dataOut.writeShort(s.trainingTime);
					dataOut.writeByte(s.buildCol);
					dataOut.writeByte(s.buildRow);
					dataOut.writeByte(s.zone);
					dataOut.writeByte(s.state);
					// The garrison is a count byte followed by one short id per member.
					dataOut.writeByte(s.garrison.size());
					for (byte k = 0; k < s.garrison.size(); k++) {
						dataOut.writeShort(((Short) s.garrison.elementAt(k)).shortValue());
					}
					writeBytes2D(s.tiles, dataOut);
					dataOut.write(s.buildingCounts);
					writeBytes2D(s.memory, dataOut);
				}
			}
			data = baos.toByteArray();
			baos.reset();
			recordStore.addRecord(data, 0, data.length);
			System.gc();
			showProgress(true);

			dataOut.writeByte(0);
			for (Enumeration e = BattleController.playerUnits.elements(); e.hasMoreElements(); ) {
				Vector units = (Vector) e.nextElement();
				if ((units == null) || (units.size() == 0)) {
					continue;
				}
				for (int i = 0; i < units.size(); i++) {
					Unit u = (Unit) BattleController.objectsById.get(units.elementAt(i));
					dataOut.writeShort(u.id);
					dataOut.writeByte(u.owner);
					dataOut.writeByte(u.posX);
					dataOut.writeByte(u.posY);
					dataOut.writeByte(u.type);
					dataOut.writeByte(u.order);
					dataOut.writeShort(u.homeId);
					dataOut.writeByte(u.seenBy);
					dataOut.writeByte(u.targetX);
					dataOut.writeByte(u.targetY);
					dataOut.writeShort(u.carrierId);
					dataOut.writeByte(u.movesLeft);
					dataOut.writeByte(u.attackCooldown);
					dataOut.writeByte(u.areaId);
					dataOut.writeShort(u.experience);
					dataOut.writeByte(u.orderArg);
					dataOut.writeByte(u.strength);
					// Null cargo is written as -1 and restoreGame then leaves cargo null, while an
					// empty Vector is written as 0, so the two cases stay distinct.
					if (u.cargo == null) {
						dataOut.writeByte(-1);
					} else {
						dataOut.writeByte(u.cargo.size());
						for (byte k = 0; k < u.cargo.size(); k++) {
							dataOut.writeShort(((Short) u.cargo.elementAt(k)).shortValue());
						}
					}
				}
			}
			data = baos.toByteArray();
			baos.reset();
			recordStore.addRecord(data, 0, data.length);
			System.gc();
		} finally {
			Util.closeStore(recordStore);
			System.gc();
		}

		// The slot store is closed by now; the rest writes the slot summary into "option".
		showProgress(true);
		try {
			recordStore = RecordStore.open("option", false);
			byte[] data = new byte[6];
			// A free game (mission 0) splits planetNumber high byte first into bytes 0, 1, 4 and 5
			// around the seed. 0x01020304 gives 1, 2, 3 and 4. Other missions store -1 and the
			// mission index.
			if (BattleController.missionIndex == 0) {
				byte highByte = (byte) (Util.planetNumber >> 24);
				byte secondByte = (byte) ((Util.planetNumber - (highByte << 24)) >> 16);
				byte thirdByte = (byte) ((Util.planetNumber - (highByte << 24) - (secondByte << 16)) >> 8);
				byte lowByte = (byte) (Util.planetNumber - (highByte << 24) - (secondByte << 16) - (thirdByte << 8));
				data[0] = highByte;
				data[1] = secondByte;
				data[4] = thirdByte;
				data[5] = lowByte;
			} else {
				data[0] = -1;
				data[1] = (byte) BattleController.missionIndex;
			}
			// The seed goes low byte first into bytes 2 and 3.
			data[2] = (byte) BattleController.seed;
			data[3] = (byte) (BattleController.seed >> 8);
			recordStore.setRecord(slot + 1, data, 0, data.length);
		} catch (Exception ignored) {
		} finally {
			Util.closeStore(recordStore);
			// controlMode goes back to prevMode even if writing the summary failed.
			BattleController.controlMode = prevMode;
			BattleController.repaintRequested = true;
		}
		GameState.saveFinished = true;
	}

	/**
	 * Rebuilds a game from the current slot's four records. The state record resets and refills
	 * the controller, then terrain, sites and units follow. Units and the redraw run only when the
	 * sprite record ends normally. The finally always resolves the focused unit and refreshes
	 * visibility.
	 */
	private static void restoreGame() throws Exception {
		short hoveredId = -1;
		RecordStore recordStore = null;
		try {
			int count, n;
			// Opening without create makes a missing slot throw, which runLoadAction swallows.
			recordStore = RecordStore.open("save" + slot, false);
			if (slot == 4) {
				BattleController.autoSaveLoaded = true;
			}
			showProgress(true);
			BattleController.resetState();
			// records: state, then map, sprites and units in the following ids
			final int nextId = recordStore.getNextRecordId();
			final int firstRec = recordStore.getNumRecords();
			final int mapRec = firstRec - 1;
			final int spritesRec = mapRec - 1;
			final int unitsRec = spritesRec - 1;
			// The first live id is nextId minus the record count. With records 5 to 8 live, nextId
			// is 9 and the count 4, giving state 5, map 6, sprites 7 and units 8. This needs
			// exactly four consecutive ids, as saveGame leaves.
			ByteArrayInputStream stateBytes = new ByteArrayInputStream(recordStore.getRecord(nextId - firstRec));
			DataInputStream stateIn = new DataInputStream(stateBytes);
			// The round is kept aside and applied only after the units load.
			final long round = stateIn.readLong();
			Util.planetNumber = stateIn.readInt();
			BattleController.missionIndex = stateIn.readByte();
			BattleController.scenario = stateIn.readByte();
			GameState.difficulty = stateIn.readByte();
			Util.cache = null;
			BattleController.initLevel(true);
			// This is the prevMode that saveGame wrote.
			BattleController.controlMode = stateIn.readByte();
			BattleController.loadedMapId = stateIn.readByte();
			// the board played: a free game's planet, kept as its score and also its map's seed
			// (loadMap(0) reads mapSeed), or the mission
			Util.mapSeed = Util.boardId = BattleController.missionIndex == 0 ? Util.planetNumber : BattleController.missionIndex;
			final byte activeCount = stateIn.readByte();
			// The saved index selects the key, and currentPlayer is found again from it.
			BattleController.currentPlayerKey = BattleController.playerKeys[stateIn.readByte()];
			BattleController.currentPlayer = playerIndexOf(BattleController.currentPlayerKey);
			for (n = 0; n < activeCount; n++) {
				BattleController.activePlayers.addElement(new Byte(stateIn.readByte()));
			}
			BattleController.humanPlayers.removeAllElements();
			BattleController.chosenHumanPlayers.removeAllElements();
			count = stateIn.readByte();
			for (n = 0; n < count; n++) {
				byte player = stateIn.readByte();
				BattleController.chosenHumanPlayers.addElement(new Byte(player));
			}
			n = stateIn.readByte();
			for (int i = 0; i < n; i++) {
				BattleController.humanPlayers.addElement(new Byte(stateIn.readByte()));
			}

			BattleController.turnIndex = stateIn.readByte();
			// The map loads only once its id has been read, and before terrain and pieces are
			// restored onto it.
			BattleController.loadMap(BattleController.loadedMapId);

			// This is the saved neutralPlayer; it is skipped because it is forced to 7.
			stateIn.readByte();
			BattleController.neutralPlayer = 7;
			BattleController.cameraX = stateIn.readByte();
			BattleController.cameraY = stateIn.readByte();
			BattleController.seed = stateIn.readShort();
			BattleController.fogOfWar = stateIn.readBoolean();
			// The arrays are read in exactly the order saveGame wrote them; adding or moving a
			// field in one method requires the same change in the other.
			readInts(stateIn, BattleController.goldStock);
			readInts(stateIn, Cursor.ironStock);
			readInts(stateIn, BattleController.reservedGold);

			readInts(stateIn, reservedIron);
			stateIn.read(Cursor.unitFlags);
			stateIn.read(Cursor.buildingFlags);
			stateIn.read(GameData.playerLevels);
			readShorts(stateIn, techCounts);
			readShorts(stateIn, Cursor.researchKind);
			stateIn.read(BattleController.researchTarget);
			readShorts(stateIn, BattleController.researchProgress);
			for (int i = 0; i < GameData.playerStats[0].length; i++) {
				for (int j = 0; j < GameData.playerStats.length; j++) {
					GameData.playerStats[j][i] = stateIn.readShort();
				}
			}
			readBytes2D(stateIn, Cursor.restrictSites);
			readBytes2D(stateIn, Cursor.restrictUnits);
			for (int i = 0; i < BattleController.statCounters.length; i++) {
				readInts(stateIn, BattleController.statCounters[i]);
			}


			readBytes2D(stateIn, BattleController.relations);
			readBytes2D(stateIn, BattleController.negotiationDelays);
			readBytes2D(stateIn, BattleController.treatyOffers);
			readBytes2D(stateIn, BattleController.relationOverrides);
			stateIn.read(BattleController.reputations);
			stateIn.read(BattleController.initiative);
			BattleController.selectedId = stateIn.readShort();
			// The focused unit id is held until the finally, when the units are registered and
			// getUnit can resolve it.
			hoveredId = stateIn.readShort();
			final byte stackCount = stateIn.readByte();
			for (byte i = 0; i < stackCount; i++) {
				final Short key = new Short(stateIn.readShort());
				final byte memberCount = stateIn.readByte();
				final Vector members = new Vector();
				for (byte j = 0; j < memberCount; j++) {
					final Short member = new Short(stateIn.readShort());
					members.addElement(member);
				}
				BattleController.stacksByCell.put(key, members);
				// Group ids are handed out downward, so lastStackKey ends one below the lowest
				// loaded key. Keys -3 and -7 with lastStackKey -1 leave it at -8 in either order.
				if (key.shortValue() <= BattleController.lastStackKey) {
					BattleController.lastStackKey = (short) (key.shortValue() - 1);
				}
			}

			// Built-in missions 1 to 46 re-read their file for win and lose conditions, ally and
			// condition mode. That read also replaces planetNumber with the file's value.
			if ((BattleController.missionIndex > 0) && (BattleController.missionIndex <= 46)) {
				loadLevel(true);
			}
			showProgress(true);

			// Terrain comes from the second record, unpacked column first as pack2D stored it.
			unpack2D(recordStore.getRecord(nextId - mapRec), BattleController.cellTerrain);
			showProgress(true);

			ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(nextId - spritesRec));
			DataInputStream dataIn = new DataInputStream(bais);
			try {
				byte garrisonSize;
				dataIn.readByte();
				while (true) {
					// Each site begins with its name length and name codes, each plus 127.
					short[] pats = new short[dataIn.readByte()];
					for (int j = 0; j < pats.length; j++) {
						pats[j] = (short) (dataIn.readByte() + 127);
					}
					final short id = dataIn.readShort();
					// The constructor takes owner, column, row, health and name, in the order
					// saveGame wrote them.
					final SpriteState s = new SpriteState(dataIn.readByte(), (short) dataIn.readByte(),
							(short) dataIn.readByte(), dataIn.readShort(), pats);
					s.id = id;
					s.seenBy = dataIn.readByte();
					s.trainingOrder = dataIn.readByte();
					s.trainingType = dataIn.readByte();
					s.buildProgress = dataIn.readShort();
					s.trainingTime = dataIn.readShort();
					s.buildCol = dataIn.readByte();
					s.buildRow = dataIn.readByte();
					s.zone = dataIn.readByte();
					s.state = dataIn.readByte();

					garrisonSize = dataIn.readByte();

					for (byte j = 0; j < garrisonSize; j++) {
						s.garrison.addElement(new Short(dataIn.readShort()));
					}
					readBytes2D(dataIn, s.tiles);
					dataIn.read(s.buildingCounts);
					readBytes2D(dataIn, s.memory);
					BattleController.registerPiece(s);
				}
			} catch (EOFException endOfSprites) {
				// Reaching the end of the sprite record is the normal exit. Units, the group map,
				// the redraw and the round are handled only on this path, so any other
				// exception leaves them out.
				showProgress(true);

				bais = new ByteArrayInputStream(recordStore.getRecord(nextId - unitsRec));
				dataIn = new DataInputStream(bais);
				try {
					dataIn.readByte();
					while (true) {
						final short unitId = dataIn.readShort();
						// The constructor takes owner, column, row, type, order and home id, in
						// saveGame's write order.
						final Unit u = new Unit(dataIn.readByte(), (short) dataIn.readByte(),
								(short) dataIn.readByte(), dataIn.readByte(), dataIn.readByte(),
								dataIn.readShort());
						u.id = unitId;
						u.seenBy = dataIn.readByte();
						u.targetX = (short) dataIn.readByte();
						u.targetY = (short) dataIn.readByte();
						u.carrierId = dataIn.readShort();
						u.movesLeft = dataIn.readByte();
						u.attackCooldown = dataIn.readByte();
						u.areaId = dataIn.readByte();
						u.experience = dataIn.readShort();
						u.orderArg = dataIn.readByte();
						u.strength = dataIn.readByte();
						// A count of -1 keeps cargo null; 0 or more creates a Vector with that
						// many ids.
						count = dataIn.readByte();
						if (count > -1) {
							u.cargo = new Vector();
							for (n = 0; n < count; n++) {
								u.cargo.addElement(new Short(dataIn.readShort()));
							}
						}
						BattleController.registerUnit(u);
					}
				} catch (EOFException endOfUnits) {
					// Each group is marked on the map at its first member's cell. Every group
					// needs at least one member that getUnit can resolve.
					for (Enumeration e = BattleController.stacksByCell.keys(); e.hasMoreElements(); ) {
						final Short key = (Short) e.nextElement();
						final Vector members = (Vector) BattleController.stacksByCell.get(key);
						final Unit u = BattleController.getUnit(((Short) members.elementAt(0))
								.shortValue());
						BattleController.cellItems[u.posX][u.posY] = key;
					}
					// a city's attributes are not saved: the turn's update gives them again
					for (Enumeration e = BattleController.objectsById.elements(); e.hasMoreElements(); ) {
						final Object entry = e.nextElement();
						if (entry instanceof SpriteState) {
							GameData.updateSite((SpriteState) entry);
						}
					}
					showProgress(true);
					BattleController.updateRelationMasks();
					BattleController.buildMapPreview();
					BattleController.drawMinimap(BattleController.minimapGraphics, 2, 2, BattleController.minimapWidth,
							BattleController.minimapHeight);
					if (GameState.doubleBuffered) {
						BattleController.drawMinimap(BattleController.overviewGraphics, BattleController.overviewDotWidth,
								BattleController.overviewDotHeight, BattleController.overviewWidth,
								BattleController.overviewHeight);
					}
					showProgress(true);
					// The round was saved as a long and is narrowed to short here.
					BattleController.roundNumber = (short) round;
				}
			}
		} finally {
			// These run even when the restore failed partway, so the store is closed and
			// visibility refreshed over whatever was loaded.
			Util.closeStore(recordStore);
			BattleController.focusedUnit = hoveredId == -1 ? null : BattleController.getUnit(hoveredId);
			BattleController.dirty = true;
			BattleController.updateVisibility(true, true);
		}
	}

	/**
	 * Picks the first unit of the current player. If that unit has order 1 and moves left, it
	 * enters mode 1 centered on the unit and returns. Otherwise the first site, if any, is also
	 * selected and centered, leaving mode 0, so selectedId and selectedPieceId can both be set.
	 */
	private static void selectStartState() {
		BattleController.controlMode = 0;
		Vector units = (Vector) BattleController.playerUnits.get(BattleController.currentPlayerKey);
		if ((units != null) && (units.size() > 0)) {
			BattleController.selectedId = (Short) units.firstElement();
			final Unit u = BattleController.getUnit(BattleController.selectedId);
			BattleController.focusedUnit = u;
			if (u != null) {
				if ((u.order == 1) && (u.movesLeft > 0)) {
					BattleController.controlMode = 1;
					BattleController.centerOn((short) u.posX, (short) u.posY);
					return;
				} else {
					BattleController.controlMode = 0;
				}
			}
		}

		Vector sprites = (Vector) BattleController.piecesByPlayer.get(BattleController.currentPlayerKey);
		if ((sprites != null) && (sprites.size() > 0)) {
			BattleController.selectedPieceId = (Short) sprites.firstElement();
			BattleController.controlMode = 0;
			BattleController.centerOnSelected();

		}
	}
}
