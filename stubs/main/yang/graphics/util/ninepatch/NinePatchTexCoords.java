// Stand-in for the yang engine (served by no registry): the texture region of a nine-patch.
package yang.graphics.util.ninepatch;

public class NinePatchTexCoords {
	public float mU1, mV1, mU2, mV2;
	public float mBorderU, mBorderV;

	public NinePatchTexCoords init(float u1, float v1, float u2, float v2) {
		mU1 = u1;
		mV1 = v1;
		mU2 = u2;
		mV2 = v2;
		return this;
	}

	public NinePatchTexCoords setBorder(float borderU, float borderV) {
		mBorderU = borderU;
		mBorderV = borderV;
		return this;
	}

	public NinePatchTexCoords shifted(float du, float dv) {
		return new NinePatchTexCoords().init(mU1 + du, mV1 + dv, mU2 + du, mV2 + dv).setBorder(mBorderU, mBorderV);
	}
}
