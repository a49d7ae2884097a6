/*
 * Drives the screens shown outside play: main menu, local and world score tables, settings, about,
 * registration notice, quit and pause. attach must run first, because it stores the canvas,
 * application, game state and row height that every other method reads. A screen is shown in four
 * steps. It resets the page and sets title and titleStyle for drawTitle. It then installs either a
 * Menu screen or a Refreshable overlay, binds the soft keys to callbacks and requests a repaint.
 * Callbacks and menu listeners chain the screens, and most lead back to showMainMenu. menuY is
 * shared: resetScreen sets it, and the titles, tables and text overlays place their rows from it.
 */
package com.calnozo.jifrac;

import java.util.Calendar;
import java.util.Date;

class GameController {
   
   GameState state;
   JiFrac app;
   GameCanvas canvas;
   /**
    * Copied from Tables.rowHeight in attach; it is the vertical step between rows in the score
    * tables and in TextLines.
    */
   int rowHeight;
   /**
    * Top of the content area. Every resetScreen sets it to 9, and drawTitle centres the title in
    * the band above it.
    */
   private int menuY;
   /**
    * Local-table rank from the last showHighScores. The Continue key on the world table uses it to
    * return to the local table with the same row highlighted.
    */
   private int highlightRank;

   /**
    * Must be called before any other method, since it fills the fields they all read; it always
    * returns true.
    */
   boolean attach(GameCanvas canvas) {
      this.canvas = canvas;
      app = this.canvas.game;
      state = this.canvas.gameState;
      rowHeight = Tables.rowHeight;
      return true;
   }
   
   void showMainMenu() {
      app.releaseResources();
      resetScreen(true, (short) 9);
      Menu menu = new VersionHeader(this);
      int space = canvas.fontHeight((short) 4);
      // The gap makes each row Tables.mainMenuRowHeight tall in total: the row height minus the
      // height of font 4.
      menu.setGap(Tables.mainMenuRowHeight - space);
      // The saved menuChoice is the initially selected item, so the menu reopens on the last
      // choice.
      menu.setItems(Strings.menuItems, state.menuChoice);
      // skipDisabled runs after setEnabled, so it already sees item 1 as disabled.
      menu.setEnabled(1, false);
      menu.skipDisabled();
      // The content starts one pixel below menuY, which is 10 after resetScreen.
      menu.contentY = menuY+1;
      menu.setListener(new MenuListener() {
         public void onSelect(Menu menu, int itemIndex) {
            selectItem(itemIndex);
         }
      });
      canvas.setScreen(menu);
      ShortCallback quitter = new ShortCallback() {
         public void handleCommand(short command) {
            app.exit();
         }
      };
      // The menu itself goes in the slot where other screens pass their left-key callback, with
      // Select on the left and Quit on the right.
      canvas.setMenuItems(menu, quitter, (short) -1, (short) 0, "Select", "Quit");
      canvas.repaintAll();
   }
   
   /**
    * Indexes 0 and 1 both start a level, and the index is passed as the level argument. Index 2
    * opens the local table with no highlight and not after a game. Any other index only updates
    * menuChoice.
    */
   void selectItem(int itemIndex) {
      // The chosen index is stored in menuChoice before dispatch, which is what the main menu later
      // reselects.
      switch(state.menuChoice = itemIndex) {
         case 0:
         case 1:
            app.startLevel((short)itemIndex);
            break;
         case 2:
            showScores(-1, false);
            break;
         case 3:
            showSettings();
            break;
         case 4:
            showAbout();
      }
   }
   
   /**
    * Fills the canvas with color 1 and puts menuY back to 9, so every screen's content starts from
    * the same top row.
    */
   void resetScreen(boolean fillPage, short bottomMargin) {
      canvas.setColor((short) 1);
      canvas.clearBackground();
      menuY = 9;
   }
   
   /**
    * The day is not zero-padded. The month name comes from Strings.monthNames, indexed by the
    * zero-based Calendar.MONTH. The time zone is the default of Calendar.getInstance.
    */
   public static String formatDate(long date) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(new Date(date));
      // format DMMMYY or DDMMMYY, e.g. 1Nov99
      int year = calendar.get(Calendar.YEAR);
      // Two-digit year, for example 2007 gives 7, which is padded to "07", and 1999 gives "99".
      year %= 100;
      String y = ((year < 10) ? "0" : "") + String.valueOf(year);
      return String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) +
         Strings.monthNames[calendar.get(Calendar.MONTH)] + y;
   }

   /**
    * Each show method sets this; null, as in showQuit, makes drawTitle draw nothing.
    */
   private String title;
   private short titleStyle;
   void drawTitle() {
      if (title != null) {
         // Centres font 3 vertically above menuY. With menuY 9 and a font height of 7, this gives
         // (9-7-1)/2 = 0. A taller font would make it negative, so it is clamped to 0.
         int y = (menuY - canvas.fontHeight((short) 3)-1)/2;
         if (y < 0)
            y = 0;
         int width = canvas.width;
         canvas.drawText(title, 0, y, -width, (short) 3, titleStyle, 0);
      }
   }
      
   /**
    * Runs after a game. Scores are recorded only in mode 0; other modes go straight to the main
    * menu. insertScore returns the rank the score took in table 0 (local) or table 1 (world), or a
    * negative value when it did not place.
    */
   void showHighScores() {
      int place = -1;		// rank in the local table
      int worldPlace = -1;	// rank in the world table
      if (state.mode != 0) {
         this.showMainMenu();
      } else {   	       
         HighScoreTable list = new HighScoreTable(app, 0);
         highlightRank = place = list.insertScore();
         list = new HighScoreTable(app, 1);
         // A world placing takes priority on screen. The local rank stays in highlightRank so the
         // Continue key can show it next.
         if ((worldPlace = list.insertScore()) >= 0) {
            showWorldScores(worldPlace, true);
         } else {
            showScores(place, true);
         }
         // The new screen is flushed before the record store is written and the sound clip plays.
         canvas.flushRepaints();
         // State is saved and clip 7 plays only when at least one of the tables took the score.
         if (place >= 0 || worldPlace >= 0) {
            RecordStoreUtil.saveState(app);
            app.soundPlayer.playClip(7);
         }
      }
   }
   
   /**
    * A place of -1 shows the plain table, 0 a new record, and any other value a new top score.
    * afterGame picks the left key: Game starts level 0, and otherwise Codes opens the world table.
    */
   void showScores(int place, boolean afterGame) {
      if (place < 0) {
         title = "TOP SCORES";
         titleStyle = 8;
      } else {
         if (place == 0) {
            title = "New Record !!!";
            titleStyle = 7;
         } else {
            title = "New Top Score !";
            titleStyle = 3;
         }
      }
      resetScreen(true, (short) -1);
      canvas.setScreen(null);

      ShortCallback softKeyHandler = null;
      String leftLabel = null;
      if (afterGame) {
         leftLabel = "Game";
         softKeyHandler = new ShortCallback() {
            public void handleCommand(short command) {
               app.startLevel((short) 0);
            }
         };
      } else {
         // The world table is loaded only to test its size. When it is empty, the left key gets
         // neither a label nor a handler.
         boolean hasScores = new HighScoreTable(app, 1).size() > 0;
         if (hasScores) {
            softKeyHandler = new ShortCallback() {
               public void handleCommand(short command) {
                  showWorldScores(-1, false);
               }
            };
            leftLabel = "Codes";
         }
      }
      canvas.setMenuItems(
         softKeyHandler,
         new ShortCallback() {
            public void handleCommand(short command) {
               showMainMenu();
            }
         },
         (short) 1, (short) 3, leftLabel, "Menu");
      // place is copied into a final local so the anonymous overlay can read it.
      final int rank = place;
      // The overlay re-reads table 0 and redraws every row on each refresh, so the page always
      // reflects the stored table.
      canvas.setOverlay(new Refreshable() {
         private int highlight = rank;
         public void refresh() {
            HighScoreTable list = new HighScoreTable(app, 0);
            int rank = 0;
            short style = 0;
            drawTitle();
            int[] x = new int[3];
            int[] xr = new int[3];
            int xGap = 8;
            x[0] = 0;
            xr[0] = canvas.measureText("10.", style);
            // The rank column is sized to fit "10." and the date column to fit the sample string.
            // The date column sits against the right edge with a 2 pixel margin.
            xr[2] = canvas.measureText("31OO99", style);
            x[2] = canvas.width - xr[2] - 2;
            x[1] = x[0] + xr[0] + xGap;
            // The score column gets whatever width remains between the rank and date columns,
            // minus both gaps.
            xr[1] = x[2] - x[1] - xGap;
            int y = menuY + 2;
            SaveRecord item;
            while ((item = (ProgressRecord) list.nextEntry()) != null) {
               short props;
               int color;
               // The highlighted row uses font style+1 and color 3. Ranks 0 to 2 use color 7, and
               // on canvases with fewer than 16 colors also font style+1. All other rows use color
               // 2.
               if (rank == highlight) {
                  props = (short) (style + 1);
                  color = 3;
               } else {
                  props = style;
                  if (rank < 3) {
                     color = 7;
                     if (canvas.numColors < 16)
                        props = (short) (style + 1);
                  } else {
                     if (rank < 3) {
                        color = 7;
                     } else
                        color = 2;
                  }
               }
               String number = String.valueOf(rank+1) + ".";
               canvas.drawText(number, x[0], y, xr[0], props, (short)color, 0);
               // After the rank number, rows that are not highlighted drop back to the plain font.
               // The font bump for the top three on low-color canvases therefore reaches only the
               // number.
               if (rank != highlight)
                  props = style;
               canvas.drawText(String.valueOf(item.score), x[1], y, xr[1], props, (short)color, 0);
               String dateString = formatDate(item.timestamp);
               canvas.drawText(dateString, x[2], y, xr[2], props, (short)color, 0);
               y+= rowHeight;
               rank++;
            }
         }
      });
      canvas.repaintAll();
   }
   
   /**
    * Each world entry takes two rows: rank, score and date on the first, and the name on the
    * second. After a game, only command 1 (Continue) is handled, and it returns to the local
    * table. Otherwise command 1 opens the main menu and any other command opens the local table.
    */
   void showWorldScores(final int place, boolean afterGame) {
		if (place < 0) {
			title = "Codes";
			titleStyle = 8;
		} else {
			title = "World Score !";
			titleStyle = 7;
		}
		resetScreen(true, (short) -1);
		canvas.setOverlay(new Refreshable() {
			private int highlight = place;
			public void refresh() {
				drawTitle();
				HighScoreTable list = new HighScoreTable(app, 1);
				// The score column starts just past the widest one-digit rank label plus 4 pixels.
				int scoreX = canvas.measureText("9. ", (short) 1) + 4;
				int lineSkip = rowHeight;
				int rank = 0;
				int y = menuY;
				short style = 0;
				WorldScoreRecord item;
				// y advances two rows per entry. With menuY 9 and rowHeight 10, entry 0 uses y 9
				// and 19, and entry 1 starts at 29.
				while ((item = (WorldScoreRecord) list.nextEntry()) != null) {
					int color;
					int props;
					if (rank == highlight) {
						color = 7;
						props = 1;
					} else {
						color = 2;
						props = 0;
					}
					short font = (short) (style + props);
					String number = String.valueOf(rank + 1) + ".";
					canvas.drawText(number, 0, y, scoreX - 4, font,
							(short) color, 0);
					canvas.drawText(String.valueOf(item.score), scoreX, y, 0,
							font, (short) color, 0);
					String dateString = formatDate(item.timestamp);
					canvas.drawText(dateString, 0, y, canvas.width, font,
							(short) color, 0);
					canvas.drawText(item.name, 0, y += lineSkip, canvas.width,
							(short) (2 + props), (short) color, 0);
					y += lineSkip;
					rank++;
				}
				// The footer is placed from the bottom: three row heights up, then one row lower
				// for the second line, whatever the number of entries.
				y = canvas.height - (lineSkip * 3);
				canvas.drawText("", 0, y, 0, (short) 0, (short) 6, 0);
				canvas.drawText("scores.example", 0, y += lineSkip,
						canvas.width, (short) 0, (short) 6, 0);
			}
		});
		canvas.setScreen(null);
		ShortCallback softKeyHandler = null;
		String leftLabel = null;
		String rightLabel = null;
		if (afterGame) {
			softKeyHandler = new ShortCallback() {
				public void handleCommand(short command) {
					if (command == 1) {
						showScores(highlightRank, true);
					}
				}
			};
			leftLabel = null;
			rightLabel = "Continue";
		} else {
			softKeyHandler = new ShortCallback() {
				public void handleCommand(short command) {
					if (command == 1) {
						showMainMenu();
					} else {
						showScores(-1, false);
					}
				}
			};
			leftLabel = "Scores";
			rightLabel = "Menu";
		}
		canvas.setMenu(softKeyHandler, (short) 1, (short) 3, leftLabel,
				rightLabel);
		canvas.repaintAll();
	}
   
   /**
    * Shows Strings.creditLines in style 3 through TextLines, with a single Menu key back to the
    * main menu.
    */
   void showAbout() {
      resetScreen(true, (short)(11-1));
      title = "ABOUT iFRAC";
      titleStyle = 8;
      canvas.setScreen(null);
      canvas.setMenuItems(null, new ShortCallback() {
         public void handleCommand(short command) {
            showMainMenu();
         }
      }, (short) 1, (short) 7, null, "Menu");
      canvas.setOverlay(new TextLines(this, Strings.creditLines, (short) 3));
      canvas.repaintAll();
   }
   
   /**
    * Saved state is loaded and the sound settings applied before the license check, so they take
    * effect even when the method returns false. When it returns false, the screen is not changed.
    */
   boolean checkRegistration() {
      boolean isVersionRegistered = false;
      RecordStoreUtil.loadState(app);
      app.soundPlayer.applySettings();
      isVersionRegistered = Strings.isLicensed();
      if (!isVersionRegistered) {
         return false;
      }
      // Licensed with showLabels set goes straight to the main menu. Otherwise a registration
      // notice appears, where Register opens a RegistrationForm and Play opens the main menu.
      if (state.showLabels) {
         showMainMenu();
      } else {
         resetScreen(false, (short)(12 - 1));
         title = "Reg. notice";
         titleStyle = 3;
         canvas.setOverlay(new TextLines(this, Strings.registerLines, (short) 2));
         canvas.setScreen(null);
         canvas.setMenuItems(new ShortCallback() {
            public void handleCommand(short command) {
               new RegistrationForm(app).show();
            }
         }, new ShortCallback() {
            public void handleCommand(short command) {
               showMainMenu();
            }
         }, (short) 1, (short) 7, "Register", "Play");
      }
      return true;
   }
   
   /**
    * Shows the thank-you lines with no title; the only key, Quit, exits the application.
    */
   void showQuit() {
      resetScreen(false, (short)(12 - 1));
      title = null;
      canvas.setOverlay(new TextLines(this, Strings.thankYouLines, (short) 2));
      canvas.setScreen(null);
      canvas.setMenuItems(
         null,
         new ShortCallback() {
            public void handleCommand(short command) {
               app.exit();
            }},
         (short) 4, (short) 7, null, "Quit");
   }
   
   /**
    * Every option is seeded from the application's current value. Items 2 to 4 are enabled only
    * when sound is enabled, sound is ready and the canvas sends repeat events, respectively.
    */
   void showSettings() {
      app.releaseResources();
      resetScreen(true, (short) 12);
      title = "SETTINGS";
      titleStyle = 8;
      SettingsForm menu = new SettingsForm(this);
      int space = canvas.fontHeight((short) 4);
      // The row gap is capped so a row is at most Tables.settingsRowHeight tall, and never more than
      // 2 pixels beyond the font height.
      menu.setGap(Math.min(Tables.settingsRowHeight, space+2) - space);
      menu.setItems(Strings.settingLabels, 0);
      menu.setEnabled(0+2, app.soundPlayer.soundEnabled);
      menu.setEnabled(0+3, app.soundPlayer.soundReady);
      menu.setEnabled(0+4, canvas.hasRepeatEvents);
      // Difficulty is shown one-based: a stored 0 appears as 1, and onSelect subtracts 1 again.
      menu.setOption(0, new IntOption(
         1, 9,
         app.difficulty+1));
      menu.setOption(1, new IntOption(
         0, 5,
         app.dirtyLayers));
      menu.setOption(2, new IntOption(
         Strings.soundModes,
         app.soundMode));
      menu.setOption(3, new IntOption(
         Strings.volumeNames,
         app.volume));
      menu.setOption(4, new IntOption(
         Strings.yesNo,
         app.delayedDrop));
      // On accept, all five values are copied back, sound is reapplied and state is saved.
      // valuesShown is then set so SettingsForm draws its confirmation, and the screen is flushed.
      // The thread sleeps for 2 seconds, ignoring any interruption, before the main menu replaces
      // the form.
      menu.setListener(new MenuListener() {
         // The form is kept in a field because, inside onSelect, the name menu refers to the Menu
         // parameter.
         private final SettingsForm settings = menu;
         public void onSelect(Menu menu, int itemId) {
            app.difficulty = (short) (menu.getOptionValue(0)-1);
            app.dirtyLayers = (short) menu.getOptionValue(1);
            app.soundMode = (short) menu.getOptionValue(2);
            app.volume = (short) menu.getOptionValue(3);
            app.delayedDrop = (short) menu.getOptionValue(4);
            app.soundPlayer.applySettings();
            RecordStoreUtil.saveState(app);
            settings.valuesShown = true;
            canvas.repaintAll();
            canvas.flushRepaints();
            try {
               Thread.sleep(2000);
            } catch (Exception e) {}
            showMainMenu();
         }
      });
      canvas.setScreen(menu);
      menu.skipDisabled();
      menu.contentY = menuY;
      canvas.setMenuItems(menu,
         new ShortCallback() {
            public void handleCommand(short command) {
               showMainMenu();
            }
         },
         (short) 1, (short) 3, "Accept", "Cancel");
      canvas.repaintAll();
   }
   
   /**
    * On canvases under 160 pixels tall, the pause menu switches to font 2 with a second font of 2
    * on color screens and 3 otherwise. The row gap is computed from the font actually in use.
    */
   void showPauseMenu(GameEngine engine) {
      Menu pauseMenu = new PauseMenu(engine);
      int fontOptions = 4;
      if (canvas.height < 160) {
         fontOptions = 2;
         pauseMenu.setFonts((short)fontOptions, canvas.isColor ? (short) 2 :
            (short) 3);
      }
      // Selection starts on row 3, the sound mode, which is past the three statistic rows.
      pauseMenu.setItems(Strings.statLabels, 3);
      int space = canvas.fontHeight((short)fontOptions);
      pauseMenu.setGap(Math.min(Tables.pauseRowHeight, space+2) - space);
      for (int i=0; i< 3; i++) {
			pauseMenu.setState(i, 1);
      }
      pauseMenu.setEnabled(3, app.soundPlayer.soundEnabled);
      pauseMenu.setEnabled(4, app.soundPlayer.soundReady);
      // Rows 0 to 2 display the current score, layers and blocks; each IntOption receives that one
      // value in all three arguments.
      int temp = state.score;
      pauseMenu.setOption(0, new IntOption(temp, temp, temp));
      temp = state.layers;
      pauseMenu.setOption(1, new IntOption(temp, temp, temp));
      temp = state.blocks;
      pauseMenu.setOption(2, new IntOption(temp, temp, temp));
      pauseMenu.setOption(3, new IntOption(
         Strings.soundModes, app.soundMode));
      pauseMenu.setOption(4, new IntOption(
         Strings.volumeNames, app.volume));
      pauseMenu.setOption(5, new IntOption(
         Strings.yesNo, app.delayedDrop));
      pauseMenu.skipDisabled();
      canvas.setScreen(pauseMenu);
      // The pause menu handles both soft keys through its own handleCommand.
      canvas.setMenu(pauseMenu,
         (short) 1, (short) 8, "Quit", "Continue");
      canvas.repaintAll();
   }

   // Gives the separate text overlay access to the top row of the content
   static int getMenuY(GameController controller) {
      return controller.menuY;
   }
   
   /**
    * The page is repainted with its own title before the menu rows are drawn. handleCommand reads
    * back only the three setting rows; the statistic rows are not copied anywhere.
    */
   class PauseMenu extends Menu implements ShortCallback {
      GameEngine game;
      PauseMenu(GameEngine engine) {
         super(canvas, false);
         game = engine;
      }
      public void refresh() {
         resetScreen(true, (short)-1);
         // The title is reset on each refresh because the other screens overwrite the shared title
         // field.
         title = "Game Paused";
         titleStyle = 8;
         drawTitle();
         super.refresh();
      }
      public void handleCommand(short command) {
         // Here the option indexes are 3 to 5, matching the pause menu layout, not 2 to 4 as in
         // the settings form.
         app.soundMode = (short)getOptionValue(3);
         app.volume = (short)getOptionValue(4);
         app.delayedDrop = (short)getOptionValue(5);
         app.soundPlayer.applySettings();
         // Command 0 ends the game; any other command resumes it. Sound, volume
         // and delayed drop are applied in both cases.
         if (command == 0) {
            game.endGame();
         } else {
            game.resume();
         }
      }
   }
}
