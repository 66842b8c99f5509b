// Stand-in for the yang engine (served by no registry): 3D drawing. Nothing is drawn; the camera,
// projection and world transform are computed for real, and vertices go to the current buffer.
package yang.graphics.defaults;

import yang.graphics.buffers.DrawBatch;
import yang.graphics.buffers.IndexedVertexBuffer;
import yang.graphics.programs.Basic3DProgram;
import yang.graphics.textures.TextureCoordinatesQuad;
import yang.graphics.translator.GraphicsTranslator;
import yang.graphics.util.Camera3D;
import yang.math.objects.matrix.YangMatrix;

/**
 * Projection and camera setters all end in refreshViewTransform, which rebuilds the view from
 * mCamera and multiplies it onto the projection into mCameraProjectionMatrix. Shapes write
 * positions to mCurrentVertexBuffer, which startBatchRecording replaces with a new buffer and
 * finishBatchRecording returns to mDynamicBuffer.
 */
public class Default3DGraphics {
	public GraphicsTranslator mTranslator;
	public YangMatrix mWorldTransform = new YangMatrix();
	public YangMatrix mProjectionMatrix = new YangMatrix();
	public YangMatrix mViewMatrix = new YangMatrix();
	/** Projection times view, refreshed by refreshViewTransform. */
	public YangMatrix mCameraProjectionMatrix = new YangMatrix();
	public Basic3DProgram mCurrentProgram;
	public Camera3D mCamera = new Camera3D();
	public IndexedVertexBuffer mDynamicBuffer = new IndexedVertexBuffer();
	public IndexedVertexBuffer mCurrentVertexBuffer = mDynamicBuffer;

	public Default3DGraphics(GraphicsTranslator translator) {
		mTranslator = translator;
	}

	public void activate() {
	}

	public void setDefaultProgram() {
		mCurrentProgram = null;
	}

	public void setShaderProgram(Basic3DProgram program) {
		mCurrentProgram = program;
		program.activate();
	}

	public void setGlobalTransformEnabled(boolean enabled) {
	}

	/**
	 * angle is half the vertical field of view in radians, so the focal length is 1/tan(angle); x
	 * is divided by the screen ratio and multiplied by stretchX.
	 */
	public void setPerspectiveProjection(float angle, float near, float far, float stretchX) {
		float f = (float) (1 / Math.tan(angle));
		mProjectionMatrix.set(new float[] { f * stretchX / mTranslator.mRatioX, 0, 0, 0, 0, f, 0, 0, 0, 0,
				(far + near) / (near - far), 2 * far * near / (near - far), 0, 0, -1, 0 });
		refreshViewTransform();
	}

	public void setOrthogonalProjection(float near, float far) {
		setOrthogonalProjection(near, far, 1);
	}

	public void setOrthogonalProjection(float near, float far, float zoom) {
		mProjectionMatrix.set(new float[] { 1 / (zoom * mTranslator.mRatioX), 0, 0, 0, 0, 1 / zoom, 0, 0, 0, 0,
				-2 / (far - near), -(far + near) / (far - near), 0, 0, 0, 1 });
		refreshViewTransform();
	}

	public void setCamera(Camera3D camera) {
		mCamera.set(camera);
		refreshViewTransform();
	}

	public void setCameraLookAt(float eyeX, float eyeY, float eyeZ, float lookAtX, float lookAtY, float lookAtZ) {
		setCameraLookAt(eyeX, eyeY, eyeZ, lookAtX, lookAtY, lookAtZ, 0, 1, 0);
	}

	public void setCameraLookAt(float eyeX, float eyeY, float eyeZ, float lookAtX, float lookAtY, float lookAtZ, float upX, float upY, float upZ) {
		mCamera.set(eyeX, eyeY, eyeZ, lookAtX, lookAtY, lookAtZ, upX, upY, upZ);
		refreshViewTransform();
	}

	/** The standard look-at view of mCamera, then mCameraProjectionMatrix = projection * view. */
	public void refreshViewTransform() {
		Camera3D c = mCamera;
		float[] f = c.getLookDirectionSwallow();
		float[] s = normalize(cross(f, new float[] { c.mUpX, c.mUpY, c.mUpZ }));
		float[] u = cross(s, f);
		float[] e = { c.mEyeX, c.mEyeY, c.mEyeZ };
		mViewMatrix.set(new float[] { s[0], s[1], s[2], -dot(s, e), u[0], u[1], u[2], -dot(u, e), -f[0], -f[1], -f[2],
				dot(f, e), 0, 0, 0, 1 });
		mCameraProjectionMatrix.set(mProjectionMatrix.mValues);
		mCameraProjectionMatrix.multiplyRight(mViewMatrix.mValues);
	}

	private static float[] cross(float[] a, float[] b) {
		return new float[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
	}

	private static float dot(float[] a, float[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	private static float[] normalize(float[] v) {
		float l = (float) Math.sqrt(dot(v, v));
		return new float[] { v[0] / l, v[1] / l, v[2] / l };
	}

	public void setColor(float r, float g, float b, float a) {
	}

	public void setWhite() {
		setColor(1, 1, 1, 1);
	}

	public void setColorFactor(float factor) {
	}

	public void setColorFactor(float r, float g, float b, float a) {
	}

	public IndexedVertexBuffer getCurrentVertexBuffer() {
		return mCurrentVertexBuffer;
	}

	public void putPosition(float x, float y, float z) {
		mCurrentVertexBuffer.putPosition(x, y, z);
	}

	public void fillNormals(int offset) {
	}

	public void fillBuffers() {
		mCurrentVertexBuffer.fillBuffers();
	}

	public void flush() {
		mDynamicBuffer.reset();
	}

	public void startBatchRecording(int maxVertices) {
		mCurrentVertexBuffer = new IndexedVertexBuffer();
	}

	public DrawBatch finishBatchRecording() {
		DrawBatch batch = new DrawBatch(mCurrentVertexBuffer);
		mCurrentVertexBuffer.fillBuffers();
		mCurrentVertexBuffer = mDynamicBuffer;
		return batch;
	}

	public void drawRect(float x1, float y1, float x2, float y2) {
		mCurrentVertexBuffer.beginQuad(false);
		putPosition(x1, y1, 0);
		putPosition(x2, y1, 0);
		putPosition(x1, y2, 0);
		putPosition(x2, y2, 0);
	}

	public void drawCubeCentered(float x, float y, float z, float size) {
		YangMatrix m = new YangMatrix();
		m.translate(x, y, z);
		m.scale(size);
		drawCubeCentered(m);
	}

	/** The eight corners of the unit cube around the origin, transformed. */
	public void drawCubeCentered(YangMatrix transform) {
		float[] p = new float[3];
		// Adds positions only, with no indices. Corner i takes bits 0, 1 and 2 for x, y and z, so
		// i = 5 gives (0.5, -0.5, 0.5) before the transform.
		for (int i = 0; i < 8; i++) {
			transform.apply3DNormalized((i & 1) - 0.5f, (i >> 1 & 1) - 0.5f, (i >> 2 & 1) - 0.5f, p, 0);
			putPosition(p[0], p[1], p[2]);
		}
	}

	public void drawQuad(YangMatrix transform, TextureCoordinatesQuad texCoords) {
		float[] p = new float[3];
		mCurrentVertexBuffer.beginQuad(false);
		for (int i = 0; i < 4; i++) {
			transform.apply3DNormalized((i & 1) - 0.5f, (i >> 1) - 0.5f, 0, p, 0);
			putPosition(p[0], p[1], p[2]);
		}
	}

	public void drawSphere(int rings, int segments, float x, float y, float z, float radiusX, float radiusY, float radiusZ) {
		for (int r = 0; r <= rings; r++)
			for (int s = 0; s <= segments; s++) {
				double a = Math.PI * r / rings, b = 2 * Math.PI * s / segments;
				putPosition(x + radiusX * (float) (Math.sin(a) * Math.cos(b)), y + radiusY * (float) Math.cos(a),
						z + radiusZ * (float) (Math.sin(a) * Math.sin(b)));
			}
	}
}
