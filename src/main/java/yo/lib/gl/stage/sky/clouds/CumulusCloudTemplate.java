/*
 * A plain pair of values that callers can change after construction; the class checks neither
 * value.
 */
package yo.lib.gl.stage.sky.clouds;

/**
 * How a cumulus clouds mode looks: the gap kept free above the horizon, in sky pixels, and the
 * number of clouds per 100 pixels of sky width.
 */
public class CumulusCloudTemplate {
	public float horizonGap;
	public float density;

	public CumulusCloudTemplate(float horizonGap, float density) {
		this.horizonGap = horizonGap;
		this.density = density;
	}
}
