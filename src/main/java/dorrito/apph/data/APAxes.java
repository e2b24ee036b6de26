/*
 * Serializable holder of plot axis settings: unit, scale, label, value range and autorange flag
 * for each of the x and y axes, with a copy constructor so a configuration can be saved and
 * restored later.
 */
package dorrito.apph.data;

import java.io.Serializable;

import org.jfree.data.Range;

public class APAxes implements Serializable {
	private static final long serialVersionUID = 4808932846244165306L;
	public ISample.eUnit xUnit;
	public ISample.eUnit yUnit;
	public ISample.eScale xScale;
	public ISample.eScale yScale;
	public String xLabel;
	public String yLabel;
	public Range xRange = null;
	public Range yRange = null;
	public boolean xAutorange = true;
	public boolean yAutorange = true;
		
	public APAxes(String xLabel, String yLabel, ISample.eUnit xUnit, ISample.eUnit yUnit, ISample.eScale xScale, ISample.eScale yScale, Range xRange, Range yRange) {
		super();
		this.xUnit = xUnit;
		this.yUnit = yUnit;
		this.xScale = xScale;
		this.yScale = yScale;
		this.xLabel = xLabel;
		this.yLabel = yLabel;		
		this.xRange = xRange;
		this.yRange = yRange;
		// Autorange follows the range argument: a null xRange gives xAutorange true, while a fixed
		// Range gives false.
		this.xAutorange = xRange == null;
		this.yAutorange = yRange == null;
	}
	
	/**
	 * Defaults to Hz over dBc_p_Hz on linear scales with no labels; ranges stay null and autorange
	 * stays true from the field initializers.
	 */
	public APAxes() {
		this.xUnit = ISample.eUnit.Hz;
		this.yUnit = ISample.eUnit.dBc_p_Hz;
		this.xScale = ISample.eScale.LIN;
		this.yScale = ISample.eScale.LIN;
		this.xLabel = null;
		this.yLabel = null;
	}

	/**
	 * ctor: may be used to store axis configuration for later restoration;
     *
	 * @param axes : axes to copy from
	 */
	public APAxes(APAxes axes) {
		// Field-by-field copy; the Range references are shared with the source rather than
		// duplicated.
		this.xUnit = axes.xUnit;
		this.yUnit = axes.yUnit;
		this.xScale = axes.xScale;
		this.yScale = axes.yScale;
		this.xLabel = axes.xLabel;
		this.yLabel = axes.yLabel;
		this.xRange = axes.xRange;
		this.yRange = axes.yRange;
		this.xAutorange = axes.xAutorange;
		this.yAutorange = axes.yAutorange;
	}

	@Override
	public String toString() {
		// With autorange on, the range prints as "auto" even if a Range object is stored.
		return "X: lab="+xLabel+", unit="+xUnit+", scale="+xScale+", xRange="+(xAutorange ? "auto" : xRange)
				+" / Y: lab="+yLabel+", unit="+yUnit+", scale="+yScale+", yRange="+(yAutorange ? "auto" : yRange);
	}
}
