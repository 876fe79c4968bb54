/*
 * Converts lengths between printer dots and the JavaPOS map mode picked with setMapMode, which
 * starts at dots and rejects anything other than dots, English, metric or twips with
 * JPOS_E_ILLEGAL. Both directions assume a 1/8 mm dot for height and width, and each result is
 * truncated toward zero by the int cast.
 */
package net.braronor.tools;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;

public class MapModeConversion {
	// english is 0.001 inch, metric 0.01 mm
	private int mapMode = POSPrinterConst.PTR_MM_DOTS;

	public MapModeConversion() {

	}

	public int getMapMode() {

		return mapMode;
	}

	public void setMapMode(int dataMapMode) throws JposException {

		if (dataMapMode != POSPrinterConst.PTR_MM_DOTS && dataMapMode != POSPrinterConst.PTR_MM_ENGLISH && dataMapMode != POSPrinterConst.PTR_MM_METRIC
				&& dataMapMode != POSPrinterConst.PTR_MM_TWIPS)
			throw new JposException(
					JposConst.JPOS_E_ILLEGAL,
					"This request is illegal because the mapMode parameter is unsupported.");
		else {

			this.mapMode = dataMapMode;

		}

	}

	/**
	 * First turns the value into millimetres (twips × 25.4/1440, English × 0.0254, metric / 100),
	 * then divides by the dot size; metric 100 is 1.0 mm, / 0.125 gives 8 dots. Dots mode returns
	 * the value unchanged.
	 */
	public int mapModeToDot(int mapModevalue, double resolution) {

		if (mapMode == POSPrinterConst.PTR_MM_TWIPS)
			return (int) (0.0176388888888888888889 * mapModevalue / resolution);
		else if (mapMode == POSPrinterConst.PTR_MM_ENGLISH)
			return (int) (0.0254 * mapModevalue / resolution);
		else if (mapMode == POSPrinterConst.PTR_MM_METRIC)
			return (int) (mapModevalue / 100.0 / resolution);
		else
			return mapModevalue;
	}

	final private double dotDimensionHeight = (1 / 8.0) ;
	public int dotToMapModeHeight(int dotValue) {

		return dotToMapMode(dotValue, dotDimensionHeight);

	}
	
	final private double dotDimensionWidth = (1 / 8.0);
	public int dotToMapModeWidth(int dotValue) {

		return dotToMapMode(dotValue, dotDimensionWidth);

	}

	/**
	 * Inverse direction: 8 dots × 0.125 is 1 mm, giving 100 in metric, 39 in English (39.37
	 * truncated) and 56 in twips (56.69 truncated).
	 */
	private int dotToMapMode(int dotValue, double resolution) {

		if (mapMode == POSPrinterConst.PTR_MM_TWIPS)
			return (int) (dotValue * resolution * (1440 / 25.4));
		else if (mapMode == POSPrinterConst.PTR_MM_ENGLISH)
			return (int) (dotValue * resolution * (1000 / 25.4));
		else if (mapMode == POSPrinterConst.PTR_MM_METRIC)
			return (int) (dotValue * resolution * 100);
		else
			return dotValue;
	}

	 public int mapModeToDotHeight(int mapModevalue) {

	 return mapModeToDot(mapModevalue , dotDimensionHeight);
	 }
	 public int mapModeToDotWidth(int mapModevalue) {

	 return mapModeToDot(mapModevalue , dotDimensionWidth);
	 }

}
