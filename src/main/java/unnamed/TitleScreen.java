/*
 * Draws the title screen on a 240 by 320 area from flag bits in displayFlags: 1 shows a still
 * background, 2 a sideways-scrolling background plus a title image, 4 falling snow sprites. setup
 * must run before paint, since it loads the images and flakes that the flags call for. Each paint
 * call moves the scroll and flakes one step, then draws the optional overlay and the menu on top.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen {
	public static int displayFlags = 0;
	public static int titleXOffset = 0;
	public static int titleYOffset = 0;

	private Image backgroundImage;
	private Image overlayImage;
	private ItemList menu;
	private Host owner;

	private boolean showOverlay = false;
	private int overlayX;
	private int overlayY;
	private int scrollOffset;

	private Image titleImage;

	private int snowCount = 15;
	private Sprite snowSprite;
	private Placement[] snowflakes;
	
	public TitleScreen(Host owner) {
		this.owner = owner;
	}

	public final void setup(Image backgroundImage, Image overlayImage, ItemList menu, boolean showOverlay) {
		this.backgroundImage = backgroundImage;
		this.overlayImage = overlayImage;
		this.menu = menu;
		this.showOverlay = showOverlay;
		if((TitleScreen.displayFlags & 2) == 2) {
			this.scrollOffset = 0;
			titleImage = GameUtil.loadImage("/title.png");
		}

		if((TitleScreen.displayFlags & 4) == 4) {
			// The snow count is taken from titleYOffset, so that static value serves both
			// purposes.
			this.snowCount = TitleScreen.titleYOffset;
			this.snowSprite = new Sprite(GameUtil.loadImage("/snow.png"), 2);
			this.scrollOffset = 0;
			this.snowflakes = new Placement[this.snowCount];
			for(int i = 0; i < this.snowCount; ++i) {
				this.snowflakes[i] = new Placement(this.snowSprite);
				this.snowflakes[i].configure(2);
			}
		}
	}

	public final void setOverlayPosition(int x, int y) {
		this.overlayX = x;
		this.overlayY = y;
	}

	public final void paint(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		int x = 0;
		int y = 0;
		if((TitleScreen.displayFlags & 2) == 2 && (TitleScreen.displayFlags & 1) != 1) {
			// Moves 2 pixels per paint and draws two copies side by side so the image wraps; a
			// 480-wide image resets after 240 paints.
			this.scrollOffset -= 2;
			DrawUtil.drawClipWindow(graphics, this.backgroundImage, 0, 0, -this.scrollOffset, 0, 240, 320);
			DrawUtil.drawClipWindow(graphics, this.backgroundImage, this.backgroundImage.getWidth() + this.scrollOffset, 0, 0, 0, 240, 320);
			if(Math.abs(this.scrollOffset) >= this.backgroundImage.getWidth()) {
				this.scrollOffset = 0;
			}
		}

		if((TitleScreen.displayFlags & 2) == 2) {
			// An offset of -1 centers the title: a 200-wide image gets x = 20.
			x = TitleScreen.titleXOffset == -1 ? (240 - this.titleImage.getWidth()) / 2 : TitleScreen.titleXOffset;
			y = TitleScreen.titleYOffset == -1 ? (320 - this.titleImage.getHeight()) / 2 : TitleScreen.titleYOffset;
		}

		if((TitleScreen.displayFlags & 4) == 4 && this.titleImage != null) {
			x = (240 - this.titleImage.getWidth()) / 2;
			y = 0;
		}

		// With no flags, or bit 1 set, the background is drawn still at the top-left (anchor 20 is
		// TOP | LEFT).
		if(TitleScreen.displayFlags == 0 || (TitleScreen.displayFlags & 1) == 1) {
			graphics.drawImage(this.backgroundImage, 0, 0, 20);
		}

		if((TitleScreen.displayFlags & 2) == 2) {
			graphics.drawImage(this.titleImage, x, y, 20);
		}
		
		if((TitleScreen.displayFlags & 4) == 4) {
			for(int i = 0; i < this.snowCount; ++i) {
				Placement flake = this.snowflakes[i];
				// Orientation 0 drifts left and down, others right and down. Once a flake is off
				// screen, length counts paints down, and the flake is reset by configure when it
				// reaches zero.
				if(flake.orientation == 0) {
					flake.offsetX -= flake.width;
					flake.offsetY += flake.height;
					if(flake.offsetX < -flake.owner.getWidth() || flake.offsetY > 320) {
						--flake.length;
						if(flake.length <= 0) {
							flake.configure(flake.limit);
						}
					}
				} else {
					flake.offsetX += flake.width;
					flake.offsetY += flake.height;
					if(flake.offsetX > 240 || flake.offsetY > 320) {
						--flake.length;
						if(flake.length <= 0) {
							flake.configure(flake.limit);
						}
					}
				}

				if(flake.visible) {
					flake.owner.drawFrame(graphics, flake.count, flake.offsetX, flake.offsetY);
				}
			}
		}

		if(this.showOverlay) {
			// Nonzero GameUtil overrides replace each coordinate; otherwise the overlay sits 2
			// pixels up and left of the set position.
			if(GameUtil.overrideX != 0) {
				x = GameUtil.overrideX;
			} else {
				x = this.overlayX - 2;
			}

			int overlayDrawY = GameUtil.overrideY != 0 ? GameUtil.overrideY : this.overlayY - 2;
			graphics.drawImage(this.overlayImage, x, overlayDrawY, 20);
		}

		this.menu.draw(this.owner, graphics, 0, 0);
	}
}
