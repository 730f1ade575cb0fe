/*
 * Runs a dress-up screen as a small state machine. State 0 loads resources and lays out the icon
 * column, state 1 browses clothing categories, state 2 browses shop items, state 3 hands control
 * to the purse screen, and state 4 opens a file browser over a picture of the outfit. update()
 * advances the current state each frame, paintContent() draws it, and update(Object,int) receives
 * the button-bar and dialog actions. Owned pieces (optionIds with selections as the worn index)
 * and shop stock (itemIds) are shared by all three methods. After any change, refreshOutfit()
 * recomputes outfitType and comboResult, which paintOutfit() and totalPrice() then read.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class CloakroomScreen extends ScreenBase {
	
	public CloakroomScreen() {
		super( 0, 0, Settings.screenWidth, Settings.screenHeight, 0 );
		// Maps each shop item id to its price. For example, item 4 costs 103. The price is shown
		// through formatPrice in state 2 and charged through spend or spendFromLimit when an item
		// is bought.
		priceTable = new ContactIndex( (byte)3, (byte)3, 30 );
		priceTable.put( 4, 103 );
		priceTable.put( 5, 103 );
		priceTable.put( 6, 152 );
		priceTable.put( 7, 100 );
		priceTable.put( 8, 100 );
		priceTable.put( 9, 100 );
		priceTable.put( 10, 299 );
		priceTable.put( 11, 299 );
		priceTable.put( 12, 398 );
		priceTable.put( 13, 298 );
		priceTable.put( 14, 298 );
		priceTable.put( 15, 299 );
		priceTable.put( 16, 198 );
		priceTable.put( 17, 198 );
		priceTable.put( 18, 285 );
		priceTable.put( 19, 198 );
		priceTable.put( 20, 198 );
		priceTable.put( 21, 299 );
		priceTable.put( 22, 398 );
		priceTable.put( 23, 398 );
		priceTable.put( 24, 399 );
		priceTable.put( 25, 20 );
		priceTable.put( 26, 20 );
		priceTable.put( 27, 30 );
		priceTable.put( 28, 160 );
		priceTable.put( 29, 160 );
		priceTable.put( 30, 160 );
		
		// Maps item ids to a style category from 0 to 3. Items 7–9 and 28–30 are all style 3, the
		// same value refreshOutfit assigns to comboResult for outfitType 3. Starter ids 2, 3 and
		// 59 are not put here.
		categoryTable = new ContactIndex( (byte)3, (byte)3, 30 );
		categoryTable.put( 4, 0 );
		categoryTable.put( 5, 1 );
		categoryTable.put( 6, 2 );
		categoryTable.put( 10, 0 );
		categoryTable.put( 11, 1 );
		categoryTable.put( 12, 2 );
		categoryTable.put( 13, 0 );
		categoryTable.put( 14, 1 );
		categoryTable.put( 15, 2 );
		categoryTable.put( 16, 0 );
		categoryTable.put( 17, 1 );
		categoryTable.put( 18, 2 );
		categoryTable.put( 19, 0 );
		categoryTable.put( 20, 1 );
		categoryTable.put( 21, 2 );
		categoryTable.put( 22, 0 );
		categoryTable.put( 23, 1 );
		categoryTable.put( 24, 2 );
		categoryTable.put( 25, 0 );
		categoryTable.put( 26, 1 );
		categoryTable.put( 27, 2 );
		categoryTable.put( 28, 3 );
		categoryTable.put( 29, 3 );
		categoryTable.put( 30, 3 );
		categoryTable.put( 7, 3 );
		categoryTable.put( 8, 3 );
		categoryTable.put( 9, 3 );
		
		// The starter ids 59, 2 and 3 get 0 here, so a default outfit sums to 0 in totalPrice. A
		// worn set of 5, 11 and 20 in the summed slots would give 10 + 20 + 20 = 50.
		valueTable = new ContactIndex( (byte)3, (byte)3, 30 );
		valueTable.put( 59, 0 );
		valueTable.put( 2, 0 );
		valueTable.put( 4, 5 );
		valueTable.put( 5, 10 );
		valueTable.put( 6, 15 );
		valueTable.put( 7, 20 );
		valueTable.put( 8, 20 );
		valueTable.put( 9, 20 );
		valueTable.put( 3, 0 );
		valueTable.put( 10, 10 );
		valueTable.put( 11, 20 );
		valueTable.put( 12, 30 );
		valueTable.put( 13, 10 );
		valueTable.put( 14, 20 );
		valueTable.put( 15, 30 );
		valueTable.put( 16, 10 );
		valueTable.put( 17, 20 );
		valueTable.put( 18, 30 );
		valueTable.put( 19, 10 );
		valueTable.put( 20, 20 );
		valueTable.put( 21, 30 );
		valueTable.put( 22, 20 );
		valueTable.put( 23, 40 );
		valueTable.put( 24, 60 );
		valueTable.put( 25, 15 );
		valueTable.put( 26, 25 );
		valueTable.put( 27, 40 );
		valueTable.put( 28, 40 );
		valueTable.put( 29, 40 );
		valueTable.put( 30, 40 );
		
		// Created in the constructor because state 0 paints the loading box with it before any
		// other sprite has been loaded.
		progressSprite = new AnimatedSprite( "progress.bin" );
	}
	
	/**
	 * Runs once per frame. On the first frame after requestState, transitionPending is true and
	 * each state builds its labels and buttons; later frames only process input and timers. Any
	 * visible change must call markDirty so paintContent runs.
	 */
	protected final void update()  {
		
		if ( currentState == 0 ) {
			// Loading
			if ( transitionPending ) {
				// On the first loading frame, the loading box is sized from the label plus two
				// edge widths. Resources are cleared and queued here, including the body path from
				// girl.
				loadingLabel = new WrappedText( Resources.font, GameResources.loadingText );
				// Frame 4 is the corner piece, so the box gets one corner width of padding on each
				// side. With a 100 px label and a 6 px corner, barWidth is 100 + 12 = 112.
				int edge = progressSprite.frameWidth( 4 );
				barWidth = loadingLabel.getLineWidth( 0 ) + ( edge << 1 );
				barHeight = loadingLabel.measureLines( 0, 0 ) + ( edge << 1 );
				// The cache is cleared before queueing, so only the cloakroom files and the
				// current body sprite are loaded. The sprites created once progress reaches 100
				// rely on that queue.
				Resources.clearCache();
				Resources.enqueue( GameResources.cloakroomResourceNames );
				Resources.enqueue( ApartmentScene.girl.getCloakroomPath() );
				loadProgress = 0;
			} else {
				// getProgress is polled every frame. Nothing below is built until it reports 100
				// or more, so states 1–4 always find their sprites ready.
				loadProgress = Resources.getProgress();
				if ( loadProgress >= 100 ) {
					iconSprite = new AnimatedSprite( "cloackroom_icons.bin" );
					interfaceSprite = new AnimatedSprite( "cloackroom_interface.bin" );
					backSprite = new AnimatedSprite( "cloackroom_back.bin" );
					floorSprite = new AnimatedSprite( "cloackroom_floor.bin" );
					// The background sits one pixel above the floor so the two sprites meet
					// without a gap. paintOutfit also stands the body and clothes on
					// floorSprite.y.
					floorSprite.y = 268;
					backSprite.y = floorSprite.y - 1;
					clothesSprite = new AnimatedSprite( "cloackroom_clothes.bin" );
					bodySprite = new AnimatedSprite( ApartmentScene.girl.getCloakroomPath() );
					slotWidth = iconSprite.frameWidth( 0 );
					arrowHeight = interfaceSprite.frameHeight( 7 );
					gap = slotWidth / 5;
					visibleSlots = selections.length;
					
					if ( ( selections.length % 2 ) == 0 ) {
						// to ensure we show odd number of icons, we must decrease even totals
						visibleSlots--;
					}
					
					// we try to display all icons on screen, and to get panel top in a way that it's vertically centered
					panelTop = y 
							+ ( ( height - ( ListCell.getBarHeight( anchor ) ) - ( arrowHeight << 1 ) - ( gap << 1 ) - ( visibleSlots * slotWidth ) - ( ( visibleSlots - 1 ) * gap ) ) >> 1 );
					
					// The column holds the up arrow, the icons, the gaps and the down arrow, above
					// the button bar. If it does not fit, two slots are dropped at a time so the
					// count stays odd. Each drop removes one icon from either side of the centre
					// one.
					if ( panelTop < 0 ) {
						// try to decrease visible slots:
						visibleSlots -= 2;
						panelTop = y 
								+ ( ( height - ( ListCell.getBarHeight( anchor ) ) - ( arrowHeight << 1 ) - ( gap << 1 ) - ( visibleSlots * slotWidth ) - ( ( visibleSlots - 1 ) * gap ) ) >> 1 );
						if ( panelTop < 0 ) {
							visibleSlots -= 2;
						}
					}
					
					// Spreads the height left over after the arrows and icons across visibleSlots
					// + 3 gaps, capped at a third of an icon. For example, height 320, bar 30,
					// arrows 20 and five 40 px icons give (320 − 30 − 40 − 200) / 8 = 6.
					gap = ( height - ListCell.getBarHeight( anchor ) - ( arrowHeight << 1 ) - ( visibleSlots * slotWidth ) ) / ( visibleSlots + 3 );
					if ( gap > slotWidth / 3 ) {
						gap = slotWidth / 3;
					}
					
					// Recomputed with the final gap. With the numbers above, (320 − 30 − 40 − 12 −
					// 200 − 24) >> 1 gives 7, so the column starts 7 px below y.
					panelTop = y 
							+ ( ( height - ( ListCell.getBarHeight( anchor ) ) - ( arrowHeight << 1 ) - ( gap << 1 ) - ( visibleSlots * slotWidth ) - ( ( visibleSlots - 1 ) * gap ) ) >> 1 );
					
					// The cursor starts on the middle slot. For example, five slots put it at
					// index 2, which is also the icon painted in the centre.
					selectedIndex = visibleSlots >> 1;
										
					requestState( 1 );
				}
			}
			// Marked dirty on every loading frame so the progress bar redraws as loadProgress
			// grows.
			markDirty();
		} else if ( currentState == 1 ) {
			// Unselected
			if ( transitionPending ) {
				// The numbers passed to the bar (1, 2 and 0) come back as the value argument of
				// update(Object,int). Left opens the item view, centre opens the file browser, and
				// right sets active.
				buttonBar.setLeft( new WrappedText( Resources.font, GameResources.categoryLeftText ), 1 );
				
				buttonBar.setCenter( new WrappedText( Resources.font, -1 ), 2 );
				
				buttonBar.setRight( new WrappedText( Resources.font, GameResources.backButtonText ), 0 );
				
				ApartmentScene.queueGift( 22 );
			}
			
			// While a gift popup is showing, only the popup is updated and no list input is
			// handled.
			if ( ApartmentScene.giftActive ) {
				ApartmentScene.giftPopup.updateState();
				if ( ApartmentScene.giftPopup.isDirty() ) {
					markDirty();
					return;
				}
			} else {
				if ( dialog == null ) {
					if ( Settings.hasPointerInput ) {
						// Taps are translated into the same KeyState flags the keys set, so the
						// key handling below serves both inputs. pointerState is reset to 0 so the
						// tap is not handled again on the next frame.
						if ( KeyState.pointerState == 2 ) {
							int ifaceWidth = interfaceSprite.frameWidth( 0 );
							int ifaceHeight = interfaceSprite.frameHeight( 7 );
							if ( KeyState.pointerX < ifaceWidth
									&& KeyState.pointerY < panelTop + gap + ifaceHeight ) {
								// UP arrow
								KeyState.upPressed = true;
								KeyState.pointerState = 0;
							} else if ( KeyState.pointerX < ifaceWidth
									&& KeyState.pointerY > panelTop + ( gap << 1 ) + ifaceHeight + ( visibleSlots * slotWidth ) + ( ( visibleSlots - 1 ) * gap )
									&& KeyState.pointerY < Settings.screenHeight - ( ListCell.getBarHeight( anchor ) )
							) {
								// DOWN arrow
								KeyState.downPressed = true;
								KeyState.pointerState = 0;
							} else if ( KeyState.pointerX < ifaceWidth
									&& KeyState.pointerY > panelTop + ( gap << 1 ) + ifaceHeight + ( ( visibleSlots / 2 ) * slotWidth ) + ( ( visibleSlots / 2 - 1 ) * gap )
									&& KeyState.pointerY < panelTop + ( gap << 1 ) + ifaceHeight + ( ( visibleSlots / 2 + 1 ) * slotWidth ) + ( ( visibleSlots / 2 ) * gap )
							) {
								// pressed on selected icon: we simulate RIGHT arrow
								KeyState.rightPressed = true;
								KeyState.pointerState = 0;
							} else if ( KeyState.pointerY >= Settings.screenHeight - ( ListCell.getBarHeight( anchor ) )
										&& KeyState.pointerX > ( Settings.screenWidth / 2 ) - 16
										&& KeyState.pointerX < ( Settings.screenWidth / 2 ) + 16
							) {
								// BACK button
								KeyState.firePressed = true;
								KeyState.pointerState = 0;
							}
							interfaceSprite.frame = 11;
							interfaceSprite.x = super.x + ( width >> 1 );
							interfaceSprite.y = y + height - ( ( ListCell.getBarHeight( anchor ) - interfaceSprite.frameHeight( 11 ) ) >> 1 );
						}
					}
                                        
                                        // Runs on every frame of this state while no dialog is
                                        // open, so a matching outfit keeps calling unlock and
                                        // queueGift for its style.
                                        if (comboResult == 0 ){
                                            ApartmentScene.unlock( 4, 1 );
                                            ApartmentScene.queueGift( 66 );
                                        }else if (comboResult == 1) {
                                            ApartmentScene.unlock( 4, 3 );
                                            ApartmentScene.queueGift( 68 );
                                        }else if (comboResult == 2) {
                                            ApartmentScene.unlock( 4, 2 );
                                            ApartmentScene.queueGift( 67 );
                                        }
                                        
                                        
                                        // Category 7 starts with one owned piece and six in the
                                        // shop, so a length of 7 means every item in that category
                                        // has been bought.
                                        if (optionIds[7].length == 7) {
                                            ApartmentScene.unlock( 4, 4 );
                                            ApartmentScene.queueGift( 69 );
                                        }
                                        
					
					
					// Up and down wrap around all eight categories, not just the visible slots.
					// For example, moving up from 0 selects 7. The flag and time drive the arrow
					// highlight.
					if ( KeyState.upPressed ) {
						KeyState.clearAll();
						selectedIndex--;
						if ( selectedIndex < 0 ) {
							selectedIndex = selections.length - 1;
						}
						prevFlash = true;
						prevFlashTime = Resources.currentTime;
						markDirty();
					} else if ( KeyState.downPressed ) {
						KeyState.clearAll();
						selectedIndex++;
						if ( selectedIndex > selections.length - 1 ) {
							selectedIndex = 0;
						}
						nextFlash = true;
						nextFlashTime = Resources.currentTime;
						markDirty();
					} else if ( KeyState.leftPressed ) {
						KeyState.clearAll();
						// A length of 1 means only the starter piece is owned, so there is nothing
						// to cycle and a dialog explains this instead.
						if ( optionIds[ selectedIndex ].length == 1 ) {
							// no choice
							dialog = new BorderedFrame( this );
							dialog.setWidth( ( width << 2 ) / 5 );
							dialog.setContent( new WrappedText( Resources.font, GameResources.noChoiceText ) );
							dialog.setLeft( new WrappedText( Resources.font, GameResources.okText ), 5 );
							dialog.setCenter( new WrappedText( Resources.font, -1 ), 5 );
						} else {
							// Steps back through the owned pieces with wrap-around. With three
							// owned pieces, going back from index 0 gives 2. refreshOutfit must
							// follow so the shown type and combo match the new piece.
							selections[ selectedIndex ]--;
							if ( selections[ selectedIndex ] < 0 ) {
								selections[ selectedIndex ] = optionIds[ selectedIndex ].length - 1;
							}
							optionFlash = true;
							optionFlashTime = Resources.currentTime;
							refreshOutfit();
						}
						markDirty();
					}  else if ( KeyState.rightPressed ) {
						KeyState.clearAll();
						if ( optionIds[ selectedIndex ].length == 1 ) {
							// no choice
							dialog = new BorderedFrame( this );
							dialog.setWidth( ( width << 2 ) / 5 );
							dialog.setContent( new WrappedText( Resources.font, GameResources.noChoiceText ) );
							dialog.setLeft( new WrappedText( Resources.font, GameResources.okText ), 5 );
							dialog.setCenter( new WrappedText( Resources.font, -1 ), 5 );
						} else {
							selections[ selectedIndex ]++;
							if ( selections[ selectedIndex ] > optionIds[ selectedIndex ].length - 1 ) {
								selections[ selectedIndex ] = 0;
							}
							optionFlash = true;
							optionFlashTime = Resources.currentTime;
							refreshOutfit();
						}
						markDirty();
					} // left/right
					
					// Each highlight clears 250 ms after it was set, with one repaint to draw the
					// plain arrow again.
					if ( optionFlash && Resources.currentTime - optionFlashTime > 250 ) {
						optionFlash = false;
						markDirty();
					}
					if ( prevFlash && Resources.currentTime - prevFlashTime > 250 ) {
						prevFlash = false;
						markDirty();
					}
					if ( nextFlash  && Resources.currentTime - nextFlashTime > 250 ) {
						nextFlash = false;
						markDirty();
					}
					buttonBar.update();
				} else {
					// While a dialog is open, it takes all updates and the list ignores input. It
					// is closed through value 5 in update(Object,int).
					dialog.label.update();
					if ( dialog != null && dialog.isDirty() ) {
						markDirty();
					}
				}
			} // gift popup
		} else if ( currentState == 2 ) {
			// Selected Item
			if ( transitionPending ) {
				buttonBar.setLeft( new WrappedText( Resources.font, GameResources.itemLeftText ), 4 );
				
				buttonBar.setCenter( new WrappedText( Resources.font, -1 ), 4 );
				
				buttonBar.setRight( new WrappedText( Resources.font, GameResources.backButtonText ), 3 );
				
				if ( super.previousState != 3 ) {
					// if coming from purse, don't reset cursor
					itemCursor = 0;
				}
				// Shop item ids are shifted by 28 to get their clothesSprite frame, so item 4 is
				// drawn with frame 32. paintContent subtracts the 28 again to look up the style
				// category.
				selectedItemFrame = itemIds[ selectedIndex ][ itemCursor ] + 28;
				
				// item price:
				if ( selectedIndex == 7 || selectedIndex == 6 ) {
					// Categories 6 and 7 get the suffix 6 and all others get 5. This is the same
					// split update(Object,int) uses to choose spend or spendFromLimit.
					priceLabel = new WrappedText( Resources.font, Resources.purseScreen.formatPrice( priceTable.get( itemIds[ selectedIndex ][ itemCursor ] ) ) + " &" + 6 );
				} else {
					priceLabel = new WrappedText( Resources.font, Resources.purseScreen.formatPrice( priceTable.get( itemIds[ selectedIndex ][ itemCursor ] ) ) + " &" + 5 );
				}
				priceLabel.setIcon( "purse.bin" );
				// Wrapped to the width of interface frame 1, the item panel that paintContent
				// draws it in.
				priceLabel.layout( interfaceSprite.frameWidth( 1 ) );
				
				ApartmentScene.queueGift( 23 );
			}
			if ( ApartmentScene.giftActive ) {
				ApartmentScene.giftPopup.updateState();
				if ( ApartmentScene.giftPopup.isDirty() ) {
					markDirty();
					return;
				}
			} else {
				if ( dialog == null ) {
					if ( Settings.hasPointerInput ) {
						if ( KeyState.pointerState == 2 ) {
							// This geometry must match paintContent state 2 exactly, or taps would
							// not line up with the drawn arrows.
							int pad = interfaceSprite.frameWidth( 9 );
							int boxHeight = pad + clothesSprite.frameHeight( selectedItemFrame );
							int boxTop = y + ( ( height - ( ListCell.getBarHeight( anchor ) ) - ( pad << 1 ) -  ( ( pad >> 1 ) * 3 ) - boxHeight - priceLabel.getHeight() ) >> 1 );
							
							// The up zone only exists when an earlier item exists, matching the
							// arrow that is only painted then.
							if ( itemCursor > 0
									&& KeyState.pointerY < boxTop + pad
							) {
								// UP icons
								KeyState.upPressed = true;
								KeyState.pointerState = 0;
							}
							if ( itemCursor < itemIds[ selectedIndex ].length - 1 
									&& KeyState.pointerY > boxTop + ( pad << 1 ) + boxHeight
									&& KeyState.pointerY < Settings.screenHeight - ( ListCell.getBarHeight( anchor ) )
									) {
								// DOWN icons
								KeyState.downPressed = true;
								KeyState.pointerState = 0;
							} 

						}
					}
					
					if ( KeyState.upPressed ) {
						KeyState.clearAll();
						// Unlike the category list, the item cursor does not wrap. At either end
						// the key is cleared and ignored. Every move rebuilds the price label for
						// the new item.
						if ( itemCursor > 0 ) {
							itemCursor--;
							selectedItemFrame = itemIds[ selectedIndex ][ itemCursor ] + 28;
							
							// item price:
							if ( selectedIndex == 7 || selectedIndex == 6 ) {
								priceLabel = new WrappedText( Resources.font, Resources.purseScreen.formatPrice( priceTable.get( itemIds[ selectedIndex ][ itemCursor ] ) ) + " &" + 6 );
							} else {
								priceLabel = new WrappedText( Resources.font, Resources.purseScreen.formatPrice( priceTable.get( itemIds[ selectedIndex ][ itemCursor ] ) ) + " &" + 5 );
							}
							priceLabel.setIcon( "purse.bin" );
							priceLabel.layout( interfaceSprite.frameWidth( 1 ) );
							prevFlash = true;
							prevFlashTime = Resources.currentTime;
							markDirty();
						}
					} else if ( KeyState.downPressed ) {
						KeyState.clearAll();
						if ( itemCursor < itemIds[ selectedIndex ].length - 1 ) {
							itemCursor++;
							selectedItemFrame = itemIds[ selectedIndex ][ itemCursor ] + 28;
							
							// item price:
							if ( selectedIndex == 7 || selectedIndex == 6 ) {
								priceLabel = new WrappedText( Resources.font, Resources.purseScreen.formatPrice( priceTable.get( itemIds[ selectedIndex ][ itemCursor ] ) ) + " &" + 6 );
							} else {
								priceLabel = new WrappedText( Resources.font, Resources.purseScreen.formatPrice( priceTable.get( itemIds[ selectedIndex ][ itemCursor ] ) ) + " &" + 5 );
							}
							priceLabel.setIcon( "purse.bin" );
							priceLabel.layout( interfaceSprite.frameWidth( 1 ) );
							nextFlash = true;
							nextFlashTime = Resources.currentTime;
							markDirty();
						}
					} 
					if ( optionFlash && Resources.currentTime - optionFlashTime > 250 ) {
						optionFlash = false;
						markDirty();
					}
					if ( prevFlash && Resources.currentTime - prevFlashTime > 250 ) {
						prevFlash = false;
						markDirty();
					}
					if ( nextFlash  && Resources.currentTime - nextFlashTime > 250 ) {
						nextFlash = false;
						markDirty();
					}
					buttonBar.update();
				} else {
					dialog.label.update();
					if ( dialog != null && dialog.isDirty() ) {
						markDirty();
					}
				}
			} // gift active
		} else if ( currentState == 3 ) {
			// Buy or not
			Resources.purseScreen.tick();
			// When the purse screen reports active, the screen goes back to the item view. Because
			// previousState is then 3, itemCursor is kept.
			if ( Resources.purseScreen.active ) {
				requestState( 2 );
			} 
			if ( Resources.purseScreen.isDirty() ) {
				markDirty();
			}
		} else if ( currentState == 4 ) {
			// Extended menu
			if ( transitionPending ) {
				// the current outfit is drawn into the buffer used as the file browser's picture
				paintOutfit( ApartmentScene.tileMap.bufferGraphics );
				// The outfit is painted into the scene's off-screen buffer first, then handed over
				// as the browser's image before it switches state.
				fileBrowser.image = ApartmentScene.tileMap.buffer;
				fileBrowser.switchState();
			}
			fileBrowser.tick();
			if ( fileBrowser.isDirty() ) {
				markDirty();
			}
			if ( fileBrowser.active ) {
				// When the file browser reports active, the screen returns to whichever state opened it.
				requestState( super.previousState );
			}
		}
	}
	
	/**
	 * Method to reset clothes style type
	 */
	private void refreshOutfit() {
		// the category being changed decides which kind of outfit is shown
		if ( selectedIndex == 3 ) {
			outfitType = 0;
		} else if ( selectedIndex == 2 ) {
			outfitType = 1;
		} else if ( selectedIndex == 4 ) {
			outfitType = 2;
		} else if ( selectedIndex == 0 && ( outfitType == 2 || outfitType == 3 ) ) {
			outfitType = 1;
		} else if ( selectedIndex == 1 && ( outfitType == 2 || outfitType == 3 ) ) {
			outfitType = 1;
		} else if ( selectedIndex == 7 ) {
			outfitType = 3;
		}
		// The style of one piece is taken as the candidate and cleared to −1 if any other worn
		// piece of that type differs. For example, type 1 with every listed piece in style 0 gives
		// 0.
		comboResult = - 1;
		if ( outfitType == 0 ) {
			comboResult = categoryTable.get( optionIds[ 0 ][ selections[ 0 ] ] );
			if ( comboResult != categoryTable.get( optionIds[ 3 ][ selections[ 3 ] ] )
					|| comboResult != categoryTable.get( optionIds[ 5 ][ selections[ 5 ] ] )
					|| comboResult != categoryTable.get( optionIds[ 1 ][ selections[ 1 ] ] )
					|| comboResult != categoryTable.get( optionIds[ 6 ][ selections[ 6 ] ] )
			) {
				comboResult = -1;
			}
		} else if ( outfitType == 1 ) {
			comboResult = categoryTable.get( optionIds[ 0 ][ selections[ 0 ] ] );
			if ( comboResult != categoryTable.get( optionIds[ 2 ][ selections[ 2 ] ] )
					|| comboResult != categoryTable.get( optionIds[ 5 ][ selections[ 5 ] ] )
					|| comboResult != categoryTable.get( optionIds[ 1 ][ selections[ 1 ] ] )
					|| comboResult != categoryTable.get( optionIds[ 6 ][ selections[ 6 ] ] )
			) {
				comboResult = -1;
			}
		} else if ( outfitType == 2 ) {
			comboResult = categoryTable.get( optionIds[ 5 ][ selections[ 5 ] ] );
			if ( comboResult != categoryTable.get( optionIds[ 4 ][ selections[ 4 ] ] )
					|| comboResult != categoryTable.get( optionIds[ 6 ][ selections[ 6 ] ] )
			) {
				comboResult = -1;
			}				
		} else if ( outfitType == 3 ) {
			// Type 3 shows a single piece from category 7, so it always counts as style 3 with no
			// matching needed.
			comboResult = 3;
		}
	}
	
	/**
	 * Goes back to loading and creates the button bar and the file browser
	 */
	public final void switchState() {
		// Each entry restarts at loading and builds a new button bar and file browser.
		super.changeState( 0 );
		buttonBar = new ListCell( this );
		fileBrowser = new FileBrowser( null, GameResources.outfitFileName, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, 0 );
	}
	
	/**
	 * Method to get combo price for combos
	 * @return total price
	 */
	public final int totalPrice() {
		// Sums valueTable over the worn pieces for the current outfitType. For example, type 0
		// wearing 5, 11 and 20 in slots 0, 5 and 1, with starters elsewhere, gives 10 + 20 + 20 =
		// 50. Type 3 returns 0.
		int total = 0;
		if ( outfitType == 0 ) {
			total += valueTable.get( optionIds[ 0 ][ selections[ 0 ] ] );
			total += valueTable.get( optionIds[ 5 ][ selections[ 5 ] ] );
			total += valueTable.get( optionIds[ 3 ][ selections[ 3 ] ] );
			total += valueTable.get( optionIds[ 1 ][ selections[ 1 ] ] );
			total += valueTable.get( optionIds[ 6 ][ selections[ 6 ] ] );
		} else if ( outfitType == 1 ) {
			// For types 1 and 2, the sum is skipped and 0 returned whenever slot 5 wears item 10.
			if ( optionIds[ 5 ][ selections[ 5 ] ] != 10 ) {
				total += valueTable.get( optionIds[ 0 ][ selections[ 0 ] ] );
				total += valueTable.get( optionIds[ 5 ][ selections[ 5 ] ] );
				total += valueTable.get( optionIds[ 2 ][ selections[ 2 ] ] );
				total += valueTable.get( optionIds[ 1 ][ selections[ 1 ] ] );
				total += valueTable.get( optionIds[ 6 ][ selections[ 6 ] ] );
			}
		} else if ( outfitType == 2 ) {
			if ( optionIds[ 5 ][ selections[ 5 ] ] != 10 ) {
				total += valueTable.get( optionIds[ 0 ][ selections[ 0 ] ] );
				total += valueTable.get( optionIds[ 5 ][ selections[ 5 ] ] );
				total += valueTable.get( optionIds[ 4 ][ selections[ 4 ] ] );
				total += valueTable.get( optionIds[ 6 ][ selections[ 6 ] ] );
			}
		}
		
		return total;
	}
	
	/**
	 * The values match the button bar actions: 0 marks the screen active, 1 opens the item view, 2
	 * opens the file browser, 3 goes back to the list, 4 buys, and 5 closes the dialog.
	 */
	public final void update( Object source, int value ) {
		if ( value == 0 ) {
			super.active = true;
		} else if ( value == 1 ) {
			// An empty shop list shows a dialog and stays in the list. Entering state 2 would
			// index itemIds[selectedIndex][itemCursor] with no item there.
			if ( itemIds[ selectedIndex ].length == 0 ) {
				dialog = new BorderedFrame( this );
				dialog.setWidth( ( width << 2 ) / 5 );
				dialog.setContent( new WrappedText( Resources.font, GameResources.emptyCategoryText ) );
				dialog.setLeft( new WrappedText( Resources.font, GameResources.okText ), 5 );
				dialog.setCenter( new WrappedText( Resources.font, -1 ), 5 );
				return;
			}
			requestState( 2 );
		} else if ( value == 2 ) {
			requestState( 4 );
		} else if ( value == 3 ) {
			requestState( 1 );
		} else if ( value == 4 ) {
			// The locked-item checks below run only while KeyState.pressed[3] is false. Each one
			// shows its own dialog and returns before any money is taken.
			if ( ! KeyState.pressed[3] ) {
				if ( itemIds[ selectedIndex ][ itemCursor ] == 28
						&& ! AvatarMenu.special5Done ) {
					dialog = new BorderedFrame( this );
					dialog.setWidth( ( width << 2 ) / 5 );
					dialog.setContent( new WrappedText( Resources.font, GameResources.lockedHatText ) );
					dialog.setLeft( new WrappedText( Resources.font, GameResources.okText ), 5 );
					dialog.setCenter( new WrappedText( Resources.font, -1 ), 5 );
					return;
				} else if ( itemIds[ selectedIndex ][ itemCursor ] == 29
						&& ! AvatarMenu.special6Done ) {
					dialog = new BorderedFrame( this );
					dialog.setWidth( ( width << 2 ) / 5 );
					dialog.setContent( new WrappedText( Resources.font, GameResources.lockedShoesText ) );
					dialog.setLeft( new WrappedText( Resources.font, GameResources.okText ), 5 );
					dialog.setCenter( new WrappedText( Resources.font, -1 ), 5 );
					return;
				} else if ( itemIds[ selectedIndex ][ itemCursor ] == 30
						&& ! AvatarMenu.special7Done ) {
					dialog = new BorderedFrame( this );
					dialog.setWidth( ( width << 2 ) / 5 );
					dialog.setContent( new WrappedText( Resources.font, GameResources.lockedBagText ) );
					dialog.setLeft( new WrappedText( Resources.font, GameResources.okText ), 5 );
					dialog.setCenter( new WrappedText( Resources.font, -1 ), 5 );
					return;
				} else if ( ( itemIds[ selectedIndex ][ itemCursor ] == 7 
							|| itemIds[ selectedIndex ][ itemCursor ] == 8 
							|| itemIds[ selectedIndex ][ itemCursor ] == 9
						)
						&& ! AvatarMenu.special8Done ) {
					dialog = new BorderedFrame( this );
					dialog.setWidth( ( width << 2 ) / 5 );
					dialog.setContent( new WrappedText( Resources.font, GameResources.lockedBadgeText ) );
					dialog.setLeft( new WrappedText( Resources.font, GameResources.okText ), 5 );
					dialog.setCenter( new WrappedText( Resources.font, -1 ), 5 );
					return;
				} // locked item
			}

			// Categories 6 and 7 are charged through spend and all others through spendFromLimit,
			// matching the suffix shown on the price label.
			boolean owned = false;
			if ( selectedIndex == 7 || selectedIndex == 6 ) {
				owned = Resources.purseScreen.spend( priceTable.get( itemIds[ selectedIndex ][ itemCursor ] ) );
			} else {
				owned = Resources.purseScreen.spendFromLimit( priceTable.get( itemIds[ selectedIndex ][ itemCursor ] ) );
			}
			
			if ( owned || KeyState.pressed[ 4 ] ) {
				// adjust count for currently selected clothes
				// add current one
				int[] oldOptions = optionIds[ selectedIndex ];
				// Java arrays cannot grow, so a new array one longer is filled with the old ids
				// and the bought id is appended. For example, {2} with item 5 becomes {2, 5}.
				optionIds[ selectedIndex ] = new int[ oldOptions.length + 1 ];
				for ( int i = 0; i < oldOptions.length; i++ ) {
					optionIds[ selectedIndex ][i] = oldOptions[i];
				}
				optionIds[ selectedIndex ][ oldOptions.length ] = itemIds[ selectedIndex ][ itemCursor ];
				
				// remove from shop
				int[] oldItems = itemIds[ selectedIndex ];
				// Builds a copy one shorter without the entry at itemCursor. For example, {4, 5,
				// 6} with cursor 1 becomes {4, 6}.
				itemIds[ selectedIndex ] = new int[ oldItems.length - 1 ];
				int newIndex = 0;
				for ( int i = 0; i < oldItems.length; i++ ) {
					if ( i != itemCursor ) {
						itemIds[ selectedIndex ][ newIndex ] = oldItems[ i ];
						newIndex++;
					}
				}
				
				// Selects the newly appended piece so it is worn at once. In the example,
				// selections[0] becomes 1. refreshOutfit then updates the type and combo to match.
				selections[ selectedIndex ] = optionIds[ selectedIndex ].length - 1;
				refreshOutfit();
				// The state switches to the list first, and the confirmation dialog is then shown
				// on top of it.
				requestState( 1 );
				dialog = new BorderedFrame( this );
				dialog.setWidth( ( width << 2 ) / 5 );
				dialog.setContent( new WrappedText( Resources.font, GameResources.dressedText ) );
				dialog.setLeft( new WrappedText( Resources.font, GameResources.okText ), 5 );
				dialog.setCenter( new WrappedText( Resources.font, -1 ), 5 );
			} else {
				// When the purchase does not go through, the purse screen is paused and state 3
				// hands it the update and paint calls.
				Resources.purseScreen.pause();
				requestState( 3 );
			}
		} else if ( value == 5 ) {
			// Clearing the dialog gives input back to the list or item view on the next frame.
			dialog = null;
			markDirty();
		}
	}
	
	protected final void paintContent( Graphics graphics ) {
		if ( currentState == 0 ) {
			// The loading box is centred on the screen using the size measured on the first
			// loading frame.
			int left = ( Settings.screenWidth - barWidth ) >> 1;
			int top = ( Settings.screenHeight - barHeight ) >> 1;
			int edge = progressSprite.frameWidth( 4 );
			// Frame 4 draws the top corners and frame 5 the bottom corners. The right-hand ones
			// are the same frames mirrored at the box's right edge.
			progressSprite.mode = Sprite.TRANS_NONE;
			progressSprite.frame = 4;
			progressSprite.x = left;
			progressSprite.y = top;
			progressSprite.paint( graphics );
			progressSprite.mode = Sprite.TRANS_MIRROR;
			progressSprite.x = left + barWidth - 1;
			progressSprite.paint( graphics );
			progressSprite.mode = Sprite.TRANS_NONE;
			progressSprite.frame = 5;
			progressSprite.x = left;
			progressSprite.y = top + barHeight - edge;
			progressSprite.paint( graphics );
			progressSprite.mode = Sprite.TRANS_MIRROR;
			progressSprite.x = left + barWidth - 1;
			progressSprite.paint( graphics );
			// Three rectangles fill the box between the corners, then four lines draw the border
			// along the straight edges.
			graphics.setColor( 0x341A34 );
			graphics.fillRect( left, top + edge, barWidth, barHeight - ( edge << 1 ) );
			graphics.fillRect( left + edge, top, barWidth - ( edge << 1 ), edge );
			graphics.fillRect( left + edge, top + barHeight - edge, barWidth - ( edge << 1 ), edge );
			graphics.setColor( 0xB177B1 );
			graphics.drawLine( left + edge, top, left + barWidth - edge - 1, top );
			graphics.drawLine( left + barWidth - 1, top + edge, left + barWidth - 1, top + barHeight - edge - 1 );
			graphics.drawLine( left + barWidth - edge - 1, top + barHeight - 1, left + edge, top + barHeight - 1);
			graphics.drawLine( left, top + barHeight - edge - 1, left, top + edge );
			loadingLabel.paintLines( graphics, 0, top + edge, 0, 0, 0 );
			
			// A 5 px bar along the bottom of the screen, filled in proportion to loadProgress. At
			// a width of 240 and 50 percent, 120 px are filled.
			graphics.setColor( 0xF84858 );
			graphics.fillRect( 0, Settings.screenHeight - 5, Settings.screenWidth, 5 );
			graphics.setColor( 0x42A5D2 );
			graphics.fillRect( 0, Settings.screenHeight - 5, ( Settings.screenWidth * loadProgress ) / 100, 5 );
		} else if ( currentState == 1 ) {
			paintOutfit( graphics );
			
			interfaceSprite.mode = Sprite.TRANS_NONE;
			interfaceSprite.frame = 0;
			interfaceSprite.x = 0;
			interfaceSprite.y = y + ( height >> 1 );
			interfaceSprite.paint( graphics );
			
			if ( prevFlash ) {
				interfaceSprite.frame = 8;
			} else {
				interfaceSprite.frame = 7;
			}
			// The arrows and icons are centred at half the panel frame's width.
			interfaceSprite.x = interfaceSprite.frameWidth( 0 ) >> 1;
			interfaceSprite.y = panelTop;
			interfaceSprite.paint( graphics );
			
			iconSprite.x = interfaceSprite.x;
			iconSprite.y = interfaceSprite.y + interfaceSprite.frameHeight( 7 );
			iconSprite.y += gap + ( slotWidth >> 1 );
			
			// Draws visibleSlots icons centred on selectedIndex, wrapping past either end. With
			// eight categories, five slots and selectedIndex 0, idx runs from −2 to 2 and shows
			// frames 6, 7, 0, 1, 2.
			for ( int idx = selectedIndex - ( visibleSlots >> 1 ); idx <= selectedIndex + ( visibleSlots >> 1 ); idx++ ) {
				if ( idx < 0 ) {
					iconSprite.frame = selections.length + idx;
				} else {
					iconSprite.frame = idx % selections.length;
				}
				iconSprite.paint( graphics );
				// Only the centre icon gets highlight frame 2 plus a badge for the style of its
				// worn piece: frames 3–6 for styles 0–3 and frame 21 for anything else.
				if ( iconSprite.frame == selectedIndex ) {
					interfaceSprite.frame = 2;
					interfaceSprite.x = iconSprite.x;
					interfaceSprite.y = iconSprite.y;
					interfaceSprite.paint( graphics );
					int style = categoryTable.get( optionIds[ selectedIndex ][ selections[ selectedIndex ] ] );
					if ( style == 0 ) {
						interfaceSprite.frame = 3;
						interfaceSprite.paint( graphics );
					} else if ( style == 1 ) {
						interfaceSprite.frame = 4;
						interfaceSprite.paint( graphics );
					} else if ( style == 2 ) {
						interfaceSprite.frame = 5;
						interfaceSprite.paint( graphics );
					} else if ( style == 3 ) {
						interfaceSprite.frame = 6;
						interfaceSprite.paint( graphics );
					} else {
						interfaceSprite.frame = 21;
						interfaceSprite.paint( graphics );
					}
				}
				iconSprite.y += gap + slotWidth;
			}
			
			if ( nextFlash ) {
				interfaceSprite.frame = 10;
			} else {
				interfaceSprite.frame = 9;
			}
			// The loop has already moved one slot past the last icon, so half a slot back places
			// the down arrow just under it.
			interfaceSprite.y = iconSprite.y - ( slotWidth >> 1 );
			interfaceSprite.paint( graphics );
			
			// The button bar and the back icon are drawn only without a dialog. An open dialog is
			// drawn instead and covers them.
			if ( dialog == null ) {
				buttonBar.paint( graphics, 0 );
				interfaceSprite.frame = 11;
				interfaceSprite.x = super.x + ( width >> 1 );
				interfaceSprite.y = y + height - ( ( ListCell.getBarHeight( anchor ) - interfaceSprite.frameHeight( 11 ) ) >> 1 );
				interfaceSprite.paint( graphics );
				if ( ApartmentScene.giftActive ) {
					ApartmentScene.giftPopup.render( graphics );
				}
			} else {
				dialog.render( graphics );
			}
		} else if ( currentState == 2 ) {
			// styling item
			paintOutfit( graphics );
			
			interfaceSprite.mode = Sprite.TRANS_NONE;
			interfaceSprite.frame = 1;
			interfaceSprite.x = 0;
			interfaceSprite.y = y + ( height >> 1 );
			interfaceSprite.paint( graphics );
			
			// Frame 9's width serves as the padding unit for the whole item view. update() repeats
			// this same geometry for tap detection.
			int pad = interfaceSprite.frameWidth( 9 );
			int boxHeight = pad + clothesSprite.frameHeight( selectedItemFrame );
			// Vertically centres the up arrow, item box, price and down arrow above the button
			// bar.
			int boxTop = y + ( ( height - ( ListCell.getBarHeight( anchor ) ) - ( pad << 1 ) -  ( ( pad >> 1 ) * 3 ) - boxHeight - priceLabel.getHeight() ) >> 1 );

			if ( itemCursor > 0 ) {
				// UP arrow
				if ( prevFlash ) {
					interfaceSprite.frame = 8;
				} else {
					interfaceSprite.frame = 7;
				}
				interfaceSprite.x = interfaceSprite.frameWidth( 1 ) >> 1;
				interfaceSprite.y = boxTop;
				interfaceSprite.paint( graphics );
			}
			
			// The box is inset by half a pad from the left and is one pad narrower than the item
			// panel frame.
			int boxLeft = super.x + ( pad >> 1 );
			int innerTop = boxTop + pad + ( pad >> 1 );
			int innerWidth = interfaceSprite.frameWidth( 1 ) - pad;
			
			// item box
			int cornerSize = interfaceSprite.frameWidth( 12 );
			// Counts how many edge tiles fit between the corners. With innerWidth 100 and 10 px
			// tiles, cols is (100 − 20) / 10 + 1 = 9, so the loop lays 8 tiles from 10 to 80.
			int cols = ( innerWidth - ( cornerSize << 1 ) ) / cornerSize + 1;
			int rows = ( boxHeight - ( cornerSize << 1 ) ) / cornerSize + 1;
			graphics.setColor( 0x663C66 );
			graphics.fillRect( boxLeft + cornerSize, innerTop + cornerSize, innerWidth - ( cornerSize << 1 ), boxHeight - ( cornerSize << 1 ) );
			interfaceSprite.frame = 12;
			interfaceSprite.mode = Sprite.TRANS_NONE;
			interfaceSprite.x = boxLeft;
			interfaceSprite.y = innerTop;
			interfaceSprite.paint( graphics );
			interfaceSprite.mode = Sprite.TRANS_MIRROR;
			interfaceSprite.x = boxLeft + innerWidth - 1;
			interfaceSprite.paint( graphics );
			interfaceSprite.frame = 13;
			interfaceSprite.mode = Sprite.TRANS_NONE;
			interfaceSprite.x = boxLeft;
			interfaceSprite.y = innerTop + boxHeight - cornerSize;
			interfaceSprite.paint( graphics );
			interfaceSprite.mode = Sprite.TRANS_MIRROR;
			interfaceSprite.x = boxLeft + innerWidth - 1;
			interfaceSprite.paint( graphics );
			interfaceSprite.mode = Sprite.TRANS_NONE;
			interfaceSprite.x = boxLeft + cornerSize;
			for ( int col = 0; col < cols - 1; col++ ) {
				interfaceSprite.frame = 14;
				interfaceSprite.y = innerTop;
				interfaceSprite.paint( graphics );
				interfaceSprite.frame = 15;
				interfaceSprite.y = innerTop + boxHeight - cornerSize;
				interfaceSprite.paint( graphics );
				interfaceSprite.x += cornerSize;
			}
			// The last top and bottom tiles are placed flush against the right corner, so they
			// cover any remainder the loop left when the width is not a multiple of the tile size.
			interfaceSprite.frame = 14;
			interfaceSprite.y = innerTop;
			interfaceSprite.x = boxLeft + innerWidth - ( cornerSize << 1 );
			interfaceSprite.paint( graphics );
			interfaceSprite.frame = 15;
			interfaceSprite.y = innerTop + boxHeight - cornerSize;
			interfaceSprite.paint( graphics );
			interfaceSprite.frame = 16;
			interfaceSprite.y = innerTop + cornerSize;
			// The side tiles follow the same scheme. Frame 16 is drawn plain on the left and
			// mirrored on the right, with a final tile flush against the bottom corners.
			for ( int row = 0; row < rows - 1; row++ ) {
				interfaceSprite.mode =  Sprite.TRANS_NONE;
				interfaceSprite.x = boxLeft;
				interfaceSprite.paint( graphics );
				interfaceSprite.mode = Sprite.TRANS_MIRROR;
				interfaceSprite.x = boxLeft + innerWidth - 1;
				interfaceSprite.paint( graphics );
				interfaceSprite.y += cornerSize;
			}
			interfaceSprite.mode =  Sprite.TRANS_NONE;
			interfaceSprite.x = boxLeft;
			interfaceSprite.y = innerTop + boxHeight - ( cornerSize << 1 );
			interfaceSprite.paint( graphics );
			interfaceSprite.mode = Sprite.TRANS_MIRROR;
			interfaceSprite.x = boxLeft + innerWidth - 1;
			interfaceSprite.paint( graphics );
			
			clothesSprite.frame = selectedItemFrame;
			clothesSprite.x = interfaceSprite.frameWidth( 1 ) >> 1;
			clothesSprite.y = innerTop + ( boxHeight >> 1 );
			clothesSprite.paint( graphics );
			
			// The offset of 28 is removed again to get the item id that categoryTable is keyed by.
			int style = categoryTable.get( selectedItemFrame - 28 );
			// The locked badge (frame 22) uses the same item and flag checks that block buying in
			// update(Object,int). Otherwise the badge shows the item's style with frames 17–20.
			if ( ( itemIds[ selectedIndex ][ itemCursor ] == 28 
					&& ! AvatarMenu.special5Done
					)
					|| ( itemIds[ selectedIndex ][ itemCursor ] == 29 
					&& ! AvatarMenu.special6Done
					)
					|| ( itemIds[ selectedIndex ][ itemCursor ] == 30 
					&& ! AvatarMenu.special7Done
					)
					|| ( itemIds[ selectedIndex ][ itemCursor ] == 7 && ! AvatarMenu.special8Done
					)
					|| ( itemIds[ selectedIndex ][ itemCursor ] == 8 && ! AvatarMenu.special8Done
					)
					|| ( itemIds[ selectedIndex ][ itemCursor ] == 9 && ! AvatarMenu.special8Done
					)
			) {
				interfaceSprite.frame = 22;
			} else if ( style == 0 ) {
				interfaceSprite.frame = 17;
			} else if ( style == 1 ) {
				interfaceSprite.frame = 18;
			} else if ( style == 2 ) {
				interfaceSprite.frame = 19;
			} else {
				interfaceSprite.frame = 20;
			}
			interfaceSprite.mode = Sprite.TRANS_NONE;
			// Centres the badge on the top-right corner of the item box.
			interfaceSprite.x = boxLeft + innerWidth - ( interfaceSprite.frameWidth( interfaceSprite.frame ) >> 1 );
			interfaceSprite.y = innerTop - ( interfaceSprite.frameHeight( interfaceSprite.frame ) >> 1 );
			interfaceSprite.paint( graphics );
			
			// The price sits half a pad below the bottom of the box.
			priceLabel.paint( graphics, super.x, clothesSprite.y + ( boxHeight >> 1 ) + ( pad >> 1 ), 0 );
			
			if ( itemCursor < itemIds[ selectedIndex ].length - 1 ) {
				if ( nextFlash ) {
					interfaceSprite.frame = 10;
				} else {
					interfaceSprite.frame = 9;
				}
				interfaceSprite.x = interfaceSprite.frameWidth( 1 ) >> 1;
				interfaceSprite.y = clothesSprite.y + ( boxHeight >> 1 ) + pad + priceLabel.getHeight();
				interfaceSprite.paint( graphics );
			}
			
			if ( dialog == null ) {
				buttonBar.paint( graphics, 0 );
				if ( ApartmentScene.giftActive ) {
					ApartmentScene.giftPopup.render( graphics );
				}
			} else {
				dialog.render( graphics );
			}
		} else if ( currentState == 3 ) {
			// Buy or not
			Resources.purseScreen.render( graphics );
		} else if ( currentState == 4 ) {
			// Extended menu picture
			fileBrowser.render( graphics );
		}
	}
	
	/**
	 * Layers are painted back to front, so each paint covers the earlier ones: background, floor,
	 * clothes frame 0, body, then the worn pieces in the fixed order of each outfitType.
	 */
	private void paintOutfit( Graphics graphics ) {
		backSprite.paint( graphics );
		floorSprite.paint( graphics );

		if ( currentState == 1 ) {
			// centered in the space right of the category panel
			clothesSprite.x = super.x + interfaceSprite.frameWidth( 0 ) + ( ( width - interfaceSprite.frameWidth( 0 ) ) >> 1 );
		} else {
			// centered in the space right of the item panel
			clothesSprite.x = super.x + interfaceSprite.frameWidth( 1 ) + ( ( width - interfaceSprite.frameWidth( 1 ) ) >> 1 );
		}
		clothesSprite.y = floorSprite.y;
		bodySprite.x = clothesSprite.x;
		bodySprite.y = clothesSprite.y;
		if ( outfitType == 0 ) {
			clothesSprite.frame = 0;
			clothesSprite.paint( graphics );
			bodySprite.paint( graphics );
			// The starter piece id 2 in slot 0 is not drawn directly. Frame 60 is added while
			// special9Done is false, and frame 59 replaces frame 2 once special10Done is true.
			if ( optionIds[ 0 ][ selections[ 0 ] ] == 2 ) {
				if ( ! AvatarMenu.special9Done ) {
					clothesSprite.frame = 60;
					clothesSprite.paint( graphics );
				}
				if ( AvatarMenu.special10Done ) {
					clothesSprite.frame = 59;
				} else {
					clothesSprite.frame = 2;
				}
			} else {
				clothesSprite.frame = optionIds[ 0 ][ selections[ 0 ] ];
			}
			clothesSprite.paint( graphics );
			clothesSprite.frame = optionIds[ 3 ][ selections[ 3 ] ];
			clothesSprite.paint( graphics );
			clothesSprite.frame = optionIds[ 5 ][ selections[ 5 ] ];
			clothesSprite.paint( graphics );
			clothesSprite.frame = optionIds[ 1 ][ selections[ 1 ] ];
			clothesSprite.paint( graphics );
			// Frame 1 is painted after slot 1 and before slot 6, so slot 6 is the only piece drawn
			// over it.
			clothesSprite.frame = 1;
			clothesSprite.paint( graphics );
			clothesSprite.frame = optionIds[ 6 ][ selections[ 6 ] ];
			clothesSprite.paint( graphics );
		} else if ( outfitType == 1 ) {
			clothesSprite.frame = 0;
			clothesSprite.paint( graphics );
			bodySprite.paint( graphics );
			if ( optionIds[ 0 ][ selections[ 0 ] ] == 2 ) {
				if ( ! AvatarMenu.special9Done ) {
					clothesSprite.frame = 60;
					clothesSprite.paint( graphics );
				}
				if ( AvatarMenu.special10Done ) {
					clothesSprite.frame = 59;
				} else {
					clothesSprite.frame = 2;
				}
			} else {
				clothesSprite.frame = optionIds[ 0 ][ selections[ 0 ] ];
			}
			clothesSprite.paint( graphics );
			clothesSprite.frame = optionIds[ 5 ][ selections[ 5 ] ];
			clothesSprite.paint( graphics );
			clothesSprite.frame = optionIds[ 2 ][ selections[ 2 ] ];
			clothesSprite.paint( graphics );
			clothesSprite.frame = optionIds[ 1 ][ selections[ 1 ] ];
			clothesSprite.paint( graphics );
			clothesSprite.frame = 1;
			clothesSprite.paint( graphics );
			clothesSprite.frame = optionIds[ 6 ][ selections[ 6 ] ];
			clothesSprite.paint( graphics );
		} else if ( outfitType == 2 ) {
			// Item 23 in slot 4 adds frame 31 before frame 0 and the body, so it ends up behind
			// them.
			if ( optionIds[ 4 ][ selections[ 4 ] ] == 23 ) {
				clothesSprite.frame = 31;
				clothesSprite.paint( graphics );
			}
			clothesSprite.frame = 0;
			clothesSprite.paint( graphics );
			bodySprite.paint( graphics );
			
			// Slot 0 is only painted while slot 4 is at index 0, the starter piece. Any bought
			// slot 4 piece hides it.
			if ( selections[ 4 ] == 0 ) {
				if ( optionIds[ 0 ][ selections[ 0 ] ] == 2 ) {
					if ( ! AvatarMenu.special9Done ) {
						clothesSprite.frame = 60;
						clothesSprite.paint( graphics );
					}
					if ( AvatarMenu.special10Done ) {
						clothesSprite.frame = 59;
					} else {
						clothesSprite.frame = 2;
					}
				} else {
					clothesSprite.frame = optionIds[ 0 ][ selections[ 0 ] ];
				}
				clothesSprite.paint( graphics );
			}
			clothesSprite.frame = optionIds[ 5 ][ selections[ 5 ] ];
			clothesSprite.paint( graphics );
			clothesSprite.frame = optionIds[ 4 ][ selections[ 4 ] ];
			clothesSprite.paint( graphics );
			clothesSprite.frame = 1;
			clothesSprite.paint( graphics );
			clothesSprite.frame = optionIds[ 6 ][ selections[ 6 ] ];
			clothesSprite.paint( graphics );
		} else if ( outfitType == 3 ) {
			clothesSprite.frame = 0;
			clothesSprite.paint( graphics );
			bodySprite.paint( graphics );
			// Here the starter id 2 is category 7's own piece. Frame 3 is added unless both flags
			// are done, and the same 60 and 59 rules as slot 0 apply.
			if ( optionIds[ 7 ][ selections[ 7 ] ] == 2 ) {
				if ( ! AvatarMenu.special9Done || ! AvatarMenu.special10Done ) {
					clothesSprite.frame = 3;
					clothesSprite.paint( graphics );
				}
				if ( ! AvatarMenu.special9Done ) {
					clothesSprite.frame = 60;
					clothesSprite.paint( graphics );
				}
				if ( AvatarMenu.special10Done ) {
					clothesSprite.frame = 59;
				} else {
					clothesSprite.frame = 2;
				}
			} else {
				clothesSprite.frame = optionIds[ 7 ][ selections[ 7 ] ];
			}
			clothesSprite.paint( graphics );
			
			// Frame 1 is painted over the piece for every category 7 item except 29.
			if ( optionIds[ 7 ][ selections[ 7 ] ] != 29 ) {
				clothesSprite.frame = 1;
				clothesSprite.paint( graphics );
			}
			
		}
		// A matched combo shows its style badge (frames 17–20, the same ones the item view uses)
		// near the top-right corner. With a 30 px frame, x is the screen width minus 40.
		if ( comboResult == 0 ) {
			interfaceSprite.mode = Sprite.TRANS_NONE;
			interfaceSprite.frame = 17;
			interfaceSprite.x = Settings.screenWidth - ( interfaceSprite.frameWidth( interfaceSprite.frame ) << 2 ) / 3;
			interfaceSprite.y = interfaceSprite.frameHeight( interfaceSprite.frame ) / 2;
			interfaceSprite.paint( graphics );
		} else if ( comboResult == 1 ) {
			interfaceSprite.mode = Sprite.TRANS_NONE;
			interfaceSprite.frame = 18;
			interfaceSprite.x = Settings.screenWidth - ( interfaceSprite.frameWidth( interfaceSprite.frame ) << 2 ) / 3;
			interfaceSprite.y = interfaceSprite.frameHeight( interfaceSprite.frame ) / 2;
			interfaceSprite.paint( graphics );
		} else if ( comboResult == 2 ) {
			interfaceSprite.mode = Sprite.TRANS_NONE;
			interfaceSprite.frame = 19;
			interfaceSprite.x = Settings.screenWidth - ( interfaceSprite.frameWidth( interfaceSprite.frame ) << 2 ) / 3;
			interfaceSprite.y = interfaceSprite.frameHeight( interfaceSprite.frame ) / 2;
			interfaceSprite.paint( graphics );
		} else if ( comboResult == 3 ) {
			interfaceSprite.mode = Sprite.TRANS_NONE;
			interfaceSprite.frame = 20;
			interfaceSprite.x = Settings.screenWidth - ( interfaceSprite.frameWidth( interfaceSprite.frame ) << 2 ) / 3;
			interfaceSprite.y = interfaceSprite.frameHeight( interfaceSprite.frame ) / 2;
			interfaceSprite.paint( graphics );
		}
	}
	
	// sprite frame of the currently selected shop item (item id + 28)
	private int selectedItemFrame = 0;
	
	/**
	 * Sprite object used for wearable clothes
	 */
	private AnimatedSprite clothesSprite = null;
	
	/**
	 * Sprite used for the background of the outfit scene
	 */
	private AnimatedSprite backSprite = null;
	
	/**
	 * Sprite used for the floor of the outfit scene
	 */
	private AnimatedSprite floorSprite = null;
	
	/**
	 * Sprite used for in-screen interface
	 */
	private AnimatedSprite interfaceSprite = null;
	
	/**
	 * Sprite used for clothes icons in menu
	 */
	private AnimatedSprite iconSprite = null;
	
	/**
	 * Sprite used for the current selected character
	 */
	private AnimatedSprite bodySprite = null;
	
	/**
	 * Text label for item price box
	 */
	private WrappedText priceLabel = null;
	
	/**
	 * Min Y for panel
	 */
	private int panelTop = 0;

	/**
	 * Icon width in clothes-selection menu
	 */
	private int slotWidth = 0;
	
	/**
	 * Number of icons being effectively displayed (always odd, to have one in the center)
	 */
	private int visibleSlots = 0;

	/**
	 * Arrow height in clothes-selection menu
	 */
	private int arrowHeight = 0;

	/**
	 * Space between arrows and icons
	 */
	private int gap = 0;
	
	/**
	 * Owned clothes for each category, selections holds the worn index
	 */
	public int[][] optionIds = new int[][] {
			new int[] { 2, },
			new int[] { 59, },
			new int[] { 59, },
			new int[] { 59, },
			new int[] { 59, },
			new int[] { 3, },
			new int[] { 59, },
			new int[] { 2, },
	};
	
	/**
	 * Clothes still for sale in the shop for each category
	 */
	int[][] itemIds = new int[][] {
			new int[] { 4, 5, 6 },
			new int[] { 19, 20, 21 },
			new int[] { 16, 17, 18 },
			new int[] { 13, 14, 15 },
			new int[] { 22, 23, 24 },
			new int[] { 10, 11, 12 },
			new int[] { 25, 26, 27 },
			new int[] { 28, 29, 30, 7, 8, 9 },		
	};
	
	// style category for each clothes item
	public ContactIndex categoryTable = null;
	
	/**
	 * What kind of clothes to display in inventory
	 */
	public int outfitType = 0;
	
	/**
	 * Style category shared by the whole outfit, -1 if the pieces don't match
	 */
	private int comboResult = -1;
	
	/**
	 * Index into itemIds[selectedIndex] of the shop item shown in state 2. It is reset to 0 on
	 * entering that state, unless the state is entered from the purse screen.
	 */
	private int itemCursor = 0;
	/**
	 * Looked up by item id. Unknown ids are not put in this table.
	 */
	private ContactIndex priceTable = null;
	// value of each worn item, summed by totalPrice
	private ContactIndex valueTable = null;

	/**
	 * Dialog currently shown
	 */
	private BorderedFrame dialog = null;

	/**
	 * Rebuilt by switchState and relabelled on entry to states 1 and 2. Its action numbers come
	 * back through update(Object,int).
	 */
	private ListCell buttonBar = null;
	
	/**
	 * Sprite object used for loading dialog
	 */
	private AnimatedSprite progressSprite = null;
	/**
	 * Outer size of the loading box, measured once on the first loading frame and read by
	 * paintContent state 0.
	 */
	private int barWidth = 0;
	private int barHeight = 0;
	
	/**
	 * Text label for the loading dialog
	 */
	private WrappedText loadingLabel = null;
	
	/**
	 * Current progress for data loading
	 */
	private int loadProgress = 0;
	
    /**
     * Per category, the index into optionIds of the piece being worn. It must stay below that
     * category's optionIds length, which the wrap in the left and right handling and the purchase
     * code keep.
     */
    public int[] selections = { 0, 0, 0, 0, 0, 0, 0, 0 };
    
    /**
     * The category under the cursor, from 0 to 7. It also selects the optionIds and itemIds row
     * and the icon frame drawn in the centre slot.
     */
    int selectedIndex = 0;
    
    /**
     * These are timestamps from Resources.currentTime, used for the 250 ms highlight timeout.
     */
    private long optionFlashTime, prevFlashTime, nextFlashTime;
    /**
     * Each flag is true while its element is highlighted: optionFlash for a cycled piece,
     * prevFlash for the up arrow and nextFlash for the down arrow.
     */
    private boolean optionFlash, prevFlash, nextFlash;
	
	// File browser shown in state 4 over the outfit picture, to save it
	private FileBrowser fileBrowser = null;
	
}
