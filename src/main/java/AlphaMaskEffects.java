import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Alpha mask rendering utilities supporting fills, fades, particles, flashes
 * and shake.
 */
public class AlphaMaskEffects {
	// ---------------------------------------------------------------------
	// Core alpha mask state
	// ---------------------------------------------------------------------
	/** @brief Width of the locally managed alpha mask texture. */
	static short maskWidth;
	/** @brief Height of the alpha mask texture. */
	static short maskHeight;
	/** @brief In-memory pixel buffer representing the current mask. */
	public static int[] mask;
	/** @brief Current fill color for the mask. */
	static int maskFillColor = 0;
	/** @brief Alpha component used when filling the mask. */
	static short maskFillAlpha;
	/** @brief Indicates whether mask rendering is active this frame. */
	static boolean maskActive = false;
	/** @brief Stored fill color for save/restore. */
	static int maskStoredFillColor;
	/** @brief Stored alpha component for save/restore. */
	static short maskStoredFillAlpha;
	/** @brief Stored activation flag for save/restore. */
	static boolean maskStoredActive;
	// ---------------------------------------------------------------------
	// Fade state
	// ---------------------------------------------------------------------
	/** @brief Remaining frames for an active fade operation. */
	static short fadeCounter;
	/** @brief Total frames dedicated to the current fade. */
	static short fadeDuration;
	/** @brief Current fade workflow state (0=idle, 1=fade-in, 2=fade-out, 3=finished). */
	static byte fadeState = 0;
	/** @brief Color used when fading. */
	static int fadeColor;
	
	
	// ---------------------------------------------------------------------
	// Flash state
	// ---------------------------------------------------------------------
	/** @brief Remaining frames for a full-screen flash effect. */
	static byte flashCount;
	/** @brief Remaining frames for a color flash effect. */
	static short colorFlashCount;
	/** @brief Color used when performing a color flash. */
	static int colorFlashColor;

	// ---------------------------------------------------------------------
	// Shake state
	// ---------------------------------------------------------------------
	/** @brief Horizontal shake delta applied to the current frame. */
	static int shakeX = 0;
	/** @brief Vertical shake delta applied to the current frame. */
	static int shakeY = 0;
	/** @brief Alternation flag toggling between forward and reverse shake offsets. */
	static boolean shakeFlip = false;

	// ---------------------------------------------------------------------
	// Particle emitter state
	// ---------------------------------------------------------------------
	/** @brief X positions for particle emitters. */
	static short[] particleX;
	/** @brief Y positions for particle emitters. */
	static short[] particleY;
	/** @brief Horizontal velocity for particle emitters. */
	static byte[] particleDX;
	/** @brief Vertical velocity for particle emitters. */
	static byte[] particleDY;
	/** @brief Remaining life for each particle. */
	static byte[] particleLife;
	/** @brief Image frame index for sprite-based particles. */
	static byte[] particleFrame;
	/** @brief Number of active particles in the simulation. */
	static int particleCount;
	/** @brief Lower bound of the horizontal particle velocity (negative). */
	static byte spawnSpeed = -3;
	/** @brief Base downward velocity for spawned particles. */
	static byte spawnVelocity = 12;
	/** @brief Randomization range applied to downward velocity. */
	static byte spawnVelocityRange = 4;
	/** @brief Maximum allowed particle lifespan. */
	static byte particleLifeMax = 60;
	/** @brief Threshold controlling when particles transition to circular rendering. */
	static byte fadeThreshold = 8;
	/** @brief Particle system lifecycle state (0=uninitialized, 1=paused, 2=running). */
	static byte particleSystemState = 0;
	/** @brief Current particle tick counter. */
	static short particleTick = 0;
	/** @brief Randomized tick threshold triggering flash/pulse behavior. */
	static short particleFlashTick = 50;
	/** @brief Number of ticks per particle animation cycle. */
	static short particleCycleTick = 200;
	/** @brief Particle rendering mode (0=line/rain, 1=sprite/petal). */
	static byte particleMode = 0;
	/** @brief Sprite texture used for petal-style particles. */
	static Image flowerImg;
	/** @brief Frame definitions for particle flower sprites. */
	static int[][] flowerFrames = { { 0, 0, 4, 5 }, { 4, 0, 5, 3 },
			{ 9, 0, 7, 5 }, { 16, 0, 10, 5 } };

	public static void destroy() {
		System.out.println("DestoryAlphaMaskSystem");
		if (mask != null) {
			mask = null;
		}
	}

	/**
	 * @brief Enables or disables alpha mask rendering.
	 * @param active {@code true} to enable rendering, {@code false} to disable.
	 */
	public static void setActive(boolean active) {
		maskActive = active;
	}

	/**
	 * @brief Allocates or resizes the mask and activates it.
	 * @param w Desired mask width.
	 * @param h Desired mask height.
	 */
	public static void initMask(short w, short h) {
		if (maskWidth != w || maskHeight != h || mask == null) {
			maskWidth = w;
			maskHeight = h;
			if (mask != null) {
				mask = null;
			}
			mask = new int[maskWidth * maskHeight];
			System.out.println("InitAlphaMaskSystem");
		}
		maskActive = true;
	}

	/** @brief Stores the current fill state and activation flag. */
	public static void saveState() {
		maskStoredFillColor = maskFillColor;
		maskStoredFillAlpha = maskFillAlpha;
		maskStoredActive = maskActive;
	}

	/**
	 * @brief Restores a previously saved mask state.
	 */
	public static void restoreState() {
		if (maskStoredActive) {
			fillMask(maskStoredFillColor, maskStoredFillAlpha);
		} else {
			maskActive = false;
		}
	}

	/**
	 * @brief Fills the mask buffer with a solid color and alpha value.
	 * @param color RGB color packed into an integer.
	 * @param alpha Alpha component applied during rendering.
	 */
	public static void fillMask(int color, short alpha) {
		maskActive = true;
		maskFillColor = color;
		maskFillAlpha = alpha;
		// Alpha 255 or more is drawn as a plain fillRect in drawMask, and 0 or less draws nothing,
		// so the buffer is filled only for partial alpha.
		if (maskFillAlpha > 0 && maskFillAlpha < 255) {
			// The alpha byte is ORed over the colour, so the colour's own top byte must be zero or
			// it mixes into the alpha.
			int argb = maskFillColor | (maskFillAlpha << 24);
			GameEngine.fillArray(mask, maskWidth * maskHeight, argb);
			System.out.println("arrayfill");
		}

	}

	/**
	 * @brief Draws the alpha mask onto the target graphics context.
	 * @param g Destination graphics context.
	 * @param x Target X coordinate.
	 * @param y Target Y coordinate.
	 */
	public static void drawMask(Graphics g, int x, int y) {
		if (maskActive) {

			if (mask != null) {
				if (maskFillAlpha > 0 && maskFillAlpha < 255) {
					// Subtracting the translation puts the mask at absolute screen coordinates
					// whatever translation is current.
					g.drawRGB(mask, 0, maskWidth, x - g.getTranslateX(), y
							- g.getTranslateY(), maskWidth, maskHeight, true);
				}

			}

			if (maskFillAlpha >= 255) {
				g.setColor(maskFillColor);
				g.fillRect(x - g.getTranslateX(), y - g.getTranslateY(), maskWidth, maskHeight);

			}
		}
	}

	/**
	 * @brief Indicates whether the fade workflow has finished.
	 * @return {@code true} when the fade has completed.
	 */
	public static boolean isFadeFinished() {
		return fadeState == 3;
	}

	/**
	 * @brief Checks if a fade is currently running.
	 * @return {@code true} when fading in or out.
	 */
	public static boolean isFading() {
		return fadeState == 1 || fadeState == 2;
	}

	/**
	 * @brief Resets the fade workflow to idle.
	 */
	public static void resetFade() {
		fadeState = 0;
	}

	/**
	 * @brief Triggers a fade direction and reports when it has completed.
	 * @param direction {@code -1} for fade-in, {@code 1} for fade-out.
	 * @return {@code true} when the fade has finished.
	 */
	public static boolean triggerFade(byte direction) {
		// A new fade starts only from idle, so calls made each frame while a fade runs just poll
		// it. Any direction other than -1 or 1 starts nothing.
		if (fadeState == 0) {
			if (direction == -1) {
				startFadeIn();
			} else if (direction == 1) {
				startFadeOut();
			}
		}
		// Finishing resets the state to idle, so the caller sees true only once per fade.
		if (isFadeFinished()) {
			resetFade();
			return true;
		} else {
			return false;
		}
	}

	/** @brief Starts a fade-in animation. */
	static void startFadeIn() {
		fadeCounter = fadeDuration;
		fadeState = 1;
	}

	/** @brief Starts a fade-out animation. */
	static void startFadeOut() {
		fadeCounter = 0;
		fadeState = 2;
	}

	/**
	 * @brief Updates fade color and duration parameters.
	 * @param color Fade overlay color.
	 * @param duration Number of frames to spend fading.
	 */
	public static void setFadeParams(int color, short duration) {
		fadeColor = color;
		fadeDuration = duration;
	}

	/**
	 * @brief Draws the fade overlay based on the current fade state.
	 * @param g Destination graphics context.
	 */
	public static void drawFade(Graphics g) {
		if (fadeState == 1 || fadeState == 2) {
			g.setColor(fadeColor);
			// Alpha runs from 255 when fadeCounter equals fadeDuration down to 0 at zero; with a
			// duration of 20 and a counter of 10 it is 127. A duration of zero throws here.
			GameEngine.fillAlphaRect(g, 0, 0, maskWidth, maskHeight, 255
					* fadeCounter / fadeDuration);
			if (fadeState == 1) {
				fadeCounter--;
				if (fadeCounter <= 0) {
					fadeState = 3;
				}
			} else if (fadeState == 2) {
				fadeCounter++;
				if (fadeCounter >= fadeDuration) {
					fadeState = 3;
				}
			}
		} else if (fadeState == 3 || fadeState == 0) {
			// After a fade the counter stays at 0 for fade-in and at fadeDuration for fade-out, so
			// only a finished fade-out leaves the screen filled with the solid colour.
			if (fadeCounter > 0) {
				g.setColor(fadeColor);
				g.fillRect(0, 0, maskWidth, maskHeight);
			}
		}
	}

	/**
	 * @brief Indicates whether the full-screen flash sequence has completed.
	 * @return {@code true} when no flash frames remain.
	 */
	static boolean isFlashOver() {
		return flashCount == 0;
	}

	/**
	 * @brief Sets how many frames the flash effect should last.
	 * @param count Number of flash frames.
	 */
	public static void setFlashCount(int count) {
		// The count is truncated to a byte, so values above 127 wrap around.
		flashCount = (byte) count;
	}

	/**
	 * @brief Draws and advances the full-screen flash effect.
	 * @param g Destination graphics context.
	 */
	public static void drawFlash(Graphics g) {
		if (flashCount > 0) {
			// Even counts draw black and odd counts draw white, so the flash alternates every
			// frame.
			if (flashCount % 2 == 0) {
				g.setColor(0x000000);
				g.setClip(0, 0, Display.screenWidth,
						Display.screenHeight);
				g.fillRect(0, 0, Display.screenWidth,
						Display.screenHeight);
			} else {
				g.setColor(0xffffff);
				g.setClip(0, 0, Display.screenWidth,
						Display.screenHeight);
				g.fillRect(0, 0, Display.screenWidth,
						Display.screenHeight);
			}
			flashCount--;
		}
	}

	/**
	 * @brief Configures a color flash effect.
	 * @param color Flash color.
	 * @param count Number of frames to flash.
	 */
	public static void setColorFlash(int color, short count) {
		colorFlashColor = color;
		colorFlashCount = count;
	}

	/**
	 * @brief Retrieves the remaining color flash frame count.
	 * @return Remaining flash frames.
	 */
	public static int getColorFlashCount() {
		return colorFlashCount;
	}

	/**
	 * @brief Draws and advances the color flash effect.
	 * @param g Destination graphics context.
	 */
	public static void drawColorFlash(Graphics g) {
		if (colorFlashCount > 0) {
			g.setColor(colorFlashColor);
			g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
			g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
			colorFlashCount--;
		}
	}

	/**
	 * @brief Applies or undoes screen shake translation for the current frame.
	 * @param g Destination graphics context.
	 * @param reset {@code true} to undo, {@code false} to apply.
	 */
	public static void applyShake(Graphics g, boolean reset) {
		// Undoing must translate opposite to the last apply. Apply flips shakeFlip after
		// translating, so the flag read here is already inverted.
		if (reset) {
			if (shakeX != 0 || shakeY != 0) {
				if (shakeFlip) {
					g.translate(-shakeX, -shakeY);
				} else {
					g.translate(shakeX, shakeY);
				}

			}
		} else {
			if (shakeX != 0 || shakeY != 0) {
				// Each applied frame first moves both offsets one step toward zero, so a shake
				// lasts as many frames as its largest magnitude and the undo reads the offsets
				// this frame translated by.
				if (shakeX > 0) {
					shakeX--;
				} else if (shakeX < 0) {
					shakeX++;
				}
				if (shakeY > 0) {
					shakeY--;
				} else if (shakeY < 0) {
					shakeY++;
				}
				if (shakeFlip) {
					g.translate(-shakeX, -shakeY);
				} else {
					g.translate(shakeX, shakeY);
				}
				shakeFlip = !shakeFlip;
			}
		}

	}

	/**
	 * @brief Triggers a screen shake effect.
	 * @param value Maximum shake magnitude.
	 * @param force {@code true} to override an active shake.
	 */
	public static void setShake(int value, boolean force) {
		if ((shakeX == 0 && shakeY == 0) || force) {
			shakeX = GameEngine.randomBelow(value);
			shakeY = GameEngine.randomBelow(value);
		}
	}

	/**
	 * @brief Creates particle buffers for the requested emitter count.
	 * @param particleCount Number of particles to allocate.
	 */
	public static void initParticles(int particleCount) {
		// Buffers are allocated only from the uninitialized state; release() must run before the
		// count can change.
		if (particleSystemState == 0) {
			AlphaMaskEffects.particleCount = particleCount;
			particleX = new short[AlphaMaskEffects.particleCount];
			particleY = new short[AlphaMaskEffects.particleCount];
			particleDX = new byte[AlphaMaskEffects.particleCount];
			particleDY = new byte[AlphaMaskEffects.particleCount];
			particleLife = new byte[AlphaMaskEffects.particleCount];
			particleFrame = new byte[AlphaMaskEffects.particleCount];
			
			particleSystemState = 1;
			for (int i = 0; i < AlphaMaskEffects.particleCount; i++) {
				particleX[i] = (short) GameEngine
						.randomRange(0, Display.screenWidth);
				particleY[i] = (short) GameEngine.randomRange(0,
						Display.screenHeight);
				// resetParticle uses particleMode, spawnSpeed and spawnVelocity as they are now,
				// so configuring later re-rolls every particle.
				resetParticle(i);

			}
		}
	}

	/**
	 * @brief Updates particle emitter parameters.
	 * @param spawnSpeed Horizontal distance range for particle spawning.
	 * @param spawnVelocity Base downward velocity.
	 * @param particleCycleTick Emitter cycle duration in ticks.
	 * @param particleMode Rendering mode (0=lines, 1=petals).
	 * @param offsetX Horizontal offset applied to particle origins.
	 * @param offsetY Vertical offset (not used).
	 */
	public static void configureParticles(byte spawnSpeed, byte spawnVelocity,
			short particleCycleTick, byte particleMode, int offsetX, int offsetY) {
		// The speed is stored negated, so randomRange(spawnSpeed, 0) gives leftward drift.
		AlphaMaskEffects.spawnSpeed = (byte) -spawnSpeed;
		AlphaMaskEffects.spawnVelocity = spawnVelocity;
		AlphaMaskEffects.particleCycleTick = particleCycleTick;
		AlphaMaskEffects.particleMode = particleMode;
		for (int i = 0; i < particleCount; i++) {

			// The position is wrapped into screen width before the new offset is added, so
			// particles keep their relative spread.
			int x = particleX[i] % Display.screenWidth;
			particleX[i] = (short) (offsetX + x);
			resetParticle(i);
		}
		if (AlphaMaskEffects.particleMode == 1) {
			try {
				flowerImg = Image.createImage("/img/huaban.png");
			} catch (IOException e) {
				e.printStackTrace();
            }
		} else {
			flowerImg = null;
		}
	}

	/**
	 * @brief Adjusts the minimum spawn speed for emitters.
	 * @param offset Amount to add (can be negative).
	 */
	public static void adjustSpawnSpeed(int offset) {
		spawnSpeed += offset;
	}

	/**
	 * @brief Returns the current downward spawn velocity.
	 * @return Spawn velocity.
	 */
	public static int getSpawnVelocity() {
		return spawnVelocity;
	}

	/**
	 * @brief Adjusts the base spawn velocity, clamping to the supported range.
	 * @param offset Delta to apply.
	 */
	public static void adjustSpawnVelocity(int offset) {
		spawnVelocity += offset;
		// The velocity is clamped to between 8 and 32.
		if (spawnVelocity < 8) {
			spawnVelocity = 8;
		} else if (spawnVelocity > 32) {
			spawnVelocity = 32;
		}
	}

	/**
	 * @brief Resumes particle simulation.
	 */
	public static void startParticles() {
		if (particleSystemState == 1) {
			particleSystemState = 2;
		}
	}

	/**
	 * @brief Pauses the particle simulation without clearing data.
	 */
	public static void pauseParticles() {
		if (particleSystemState == 2) {
			particleSystemState = 1;
		}

	}

	/**
	 * @brief Releases particle resources and resets the particle system.
	 */
	public static void release() {
		particleX = null;
		particleY = null;
		particleDX = null;
		particleDY = null;
		particleLife = null;
		particleSystemState = 0;
		flowerImg = null;
	}

	/**
	 * @brief Reinitializes a particle after it expires.
	 * @param index Index of the particle to reset.
	 */
	static void resetParticle(int index) {
		
		particleDX[index] = (byte)GameEngine.randomRange(spawnSpeed, 0);
		if(particleMode==0){
			particleDY[index] = (byte) (spawnVelocity + GameEngine
					.randomBelow(spawnVelocityRange));
		}else{
			particleDY[index] = (byte) (spawnVelocity/2 + GameEngine
					.randomBelow(spawnVelocityRange)/2);
		}
		
		
		// randomRange leaves out its upper bound, so the frame is one of the four flowerFrames
		// entries.
		particleFrame[index] = (byte) GameEngine.randomRange(0,4);
		particleLife[index] =(byte) GameEngine.randomRange(8,particleLifeMax);
	}

	/**
	 * @brief Updates and renders particle emitters using the configured mode.
	 * @param g Destination graphics context.
	 * @param offsetX Horizontal offset for particle sampling.
	 * @param offsetY Vertical offset (not used).
	 */
	public static void drawParticles(Graphics g, int offsetX, int offsetY) {
		if (particleSystemState == 2) {
			if (particleMode == 0) {
				g.setColor(0x8fafc6);
			} else {
				g.setColor(0xffffff);
			}
			int offsetYLocal = 0;
			
			if (particleMode == 0) {
				
				// Mode 0 picks one random tick in each cycle to fire a flash lasting 2 to 5
				// frames.
				if (particleTick == 0) {
					particleFlashTick = (short) GameEngine.randomRange(0,
							particleCycleTick);
				}
				if (particleTick == particleFlashTick) {
					setFlashCount(GameEngine.randomRange(2, 6));
				}
				particleTick++;
				particleTick %= particleCycleTick;
			} else {
				particleTick++;
				if (particleTick >= particleCycleTick) {

					// Petal mode starts a negative tick, giving a gust where particles drift by
					// particleDX until the tick reaches zero again.
					particleTick = (short) -GameEngine.randomRange(10,100);

					particleCycleTick = (short) GameEngine.randomRange(10,100);

				}
			}
			
			for (int i = 0; i < particleCount; i++) {

				int x = particleX[i] - offsetX;
				int y = particleY[i] - offsetYLocal;
				// Above the threshold a particle moves normally. Below it, mode 0 draws a
				// shrinking ellipse and mode 1 draws one last frame and then expires.
				if (particleLife[i] >= fadeThreshold) {
					particleLife[i]--;
					if (particleMode == 0) {
						g.drawLine(x, y, x + particleDX[i], y + particleDY[i]);
						particleX[i] += particleDX[i];
					} else if (particleMode == 1) {
						// Frames advance every (frame+1) life ticks, so later frames stay on
						// screen longer, and the index wraps after the last entry.
						if (particleLife[i] % (particleFrame[i] + 1) == 0) {
							particleFrame[i] = (++particleFrame[i] > flowerFrames.length - 1) ? (byte) 0
									: particleFrame[i];
						}
						
						// The clip shows only the chosen region of the sprite sheet, and the image
						// is shifted so that region lands at x, y.
						g.setClip(x, y, flowerFrames[particleFrame[i]][2],
								flowerFrames[particleFrame[i]][3]);
						g.drawImage(flowerImg, x
								- flowerFrames[particleFrame[i]][0], y
								- flowerFrames[particleFrame[i]][1], 0);
						if (particleTick < 0) {
							particleX[i] += particleDX[i];
						} else {
							particleX[i]--;
						}
					}

					particleY[i] += particleDY[i];
				} else {
					if (particleMode == 0) {
						g.drawArc(x - particleLife[i] + particleDX[i], y
								- particleLife[i] + particleDY[i],
								particleLife[i] * 2, particleLife[i], 0, 360);
						
					} else {

						if (particleLife[i] % (particleFrame[i] + 1) == 0) {
							particleFrame[i] = (++particleFrame[i] > flowerFrames.length - 1) ? (byte) 0
									: particleFrame[i];
						}
						
						g.setClip(x, y, flowerFrames[particleFrame[i]][2],
								flowerFrames[particleFrame[i]][3]);
						
						g.drawImage(flowerImg, x
								- flowerFrames[particleFrame[i]][0], y
								- flowerFrames[particleFrame[i]][1], 0);
						// Setting life to 0 before the subtraction of 2 makes it negative, so the
						// particle is respawned immediately below.
						particleLife[i] = 0;
					}
					particleLife[i] -= 2;

				}

				// Only one out-of-bounds case is handled each frame, and respawning takes priority
				// over wrapping.
				if (particleLife[i] <= 0) {

					resetParticle(i);
					
				} else if (particleY[i] > Display.screenHeight) {
					particleY[i] = 0;
					
				} else if (x < 0) {
					particleX[i] = (short) (offsetX + Display.screenWidth);
				} else if (x > Display.screenWidth) {
					particleX[i] = (short) offsetX;
				}

			}
		}

	}

}
