package unnamed;

/**
 * A falling snow flake of the "seffect 2" effect.
 */
final class Particle {
	public int x;
	public int y;
	// Pixels fallen per frame.
	public int speedY;
	// Which of the flake images (8 pixels wide each) is drawn.
	public int flake;

	public Particle(int x, int speedY, int flake) {
		this.x = x;
		// y = -8 starts the flake above the visible area.
		this.y = -8;
		this.speedY = speedY;
		this.flake = flake;
	}
}
