package me.welvilix.newgirl.ui.camera;

/**
 * Camera values the Preview hands out.
 */
public class CameraController {

	/** A preview frame size in the camera's own (landscape) orientation. */
	public static class Size {
		public int width;
		public int height;

		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
}
