/*
 * Dataset only carries a measurement-type tag that subclasses set in their constructors.
 * DatasetList groups datasets into ten PlotDataset2 lists, one per measurement type, plus four
 * lists of typed datasets. Its constructors either take the lists by position or sort varargs
 * lists by the source type of each list's first element. getPlotDatasetByType maps a type back to
 * the matching list. Lists that no constructor or setter fills stay null, so callers must handle
 * null.
 */
package dorrito.apph.data.plot;

import java.util.List;

import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;

public class Dataset {

	/**
	 * Stays null until a subclass constructor or caller sets it.
	 */
	private PlotDataset2.PlotMeasurementType datasetSource;
	
	public PlotDataset2.PlotMeasurementType getDatasetSource() {
		return datasetSource;
	}

	public void setDatasetSource(PlotDataset2.PlotMeasurementType datasetSource) {
		this.datasetSource = datasetSource;
	}

	public Dataset() {
		super();
	}

	/**
	 * Every constructor and setter stores the caller's list reference. Later changes made through
	 * that reference show up here too.
	 */
	public static class DatasetList {
		
		private List<PlotDataset2> phnDataset					= null;
		private List<PlotDataset2> bbDataset					= null;
		private List<PlotDataset2> anATEDataset					= null;
		private List<PlotDataset2> fnATEDataset					= null;
		private List<PlotDataset2> apnDataset					= null;
		private List<PlotDataset2> tranBurstDataset				= null;
		private List<PlotDataset2> tranConvDataset				= null;
		private List<PlotDataset2> vcoConvDataset				= null;
		private List<PlotDataset2> specConvDataset				= null;
		private List<PlotDataset2> stabConvDataset				= null;
		
		/**
		 * These four are filled only by position or by setters, never by the varargs sorting.
		 */
		private List<TransientDataset> tranDataset				= null;
		private List<SpectrumDataset> specDataset				= null;
		private List<StabilityDataset> stabDataset				= null;
		private List<VCODataset> VCODataset						= null;
		
		/**
		 * All ten PlotDataset2 parameters share one type, so swapping two still compiles but files
		 * the lists under the wrong measurement types.
		 */
		public DatasetList(
				List<PlotDataset2> phnDataset,
				List<PlotDataset2> bbDataset,
				List<PlotDataset2> anATEDataset,
				List<PlotDataset2> fnATEDataset,
				List<PlotDataset2> apnDataset,
				List<PlotDataset2> tranBurstDataset,
				List<PlotDataset2> tranConvDataset,
				List<PlotDataset2> vcoConvDataset,
				List<PlotDataset2> specConvDataset,
				List<PlotDataset2> stabConvDataset,
				
				List<TransientDataset> tranDataset,
				List<SpectrumDataset> specDataset,
				List<StabilityDataset> stabDataset,
				List<VCODataset> VCODataset
			) {
			
			super();
			
			this.phnDataset 		= 	phnDataset;
			this.bbDataset 			= 	bbDataset;
			this.anATEDataset 		= 	anATEDataset;
			this.fnATEDataset 		= 	fnATEDataset;
			this.apnDataset 		= 	apnDataset;
			this.tranBurstDataset 	= 	tranBurstDataset;
			this.tranConvDataset 	= 	tranConvDataset;
			this.vcoConvDataset 	= 	vcoConvDataset;
			this.specConvDataset 	= 	specConvDataset;
			this.stabConvDataset 	= 	stabConvDataset;
			
			this.tranDataset 		= 	tranDataset;
			this.specDataset 		= 	specDataset;
			this.stabDataset 		= 	stabDataset;
			this.VCODataset			= 	VCODataset;
			
		}
		
		/**
		 * The tranConv, vcoConv, specConv and stabConv lists are left null by this form.
		 */
		public DatasetList(
				List<PlotDataset2> phnDataset,
				List<PlotDataset2> bbDataset,
				List<PlotDataset2> anATEDataset,
				List<PlotDataset2> fnATEDataset,
				List<PlotDataset2> apnDataset,
				List<PlotDataset2> tranBurstDataset,
				
				List<TransientDataset> tranDataset,
				List<SpectrumDataset> specDataset,
				List<StabilityDataset> stabDataset,
				List<VCODataset> VCODataset
			) {
			
			super();
			
			this.phnDataset 		= 	phnDataset;
			this.bbDataset 			= 	bbDataset;
			this.anATEDataset 		= 	anATEDataset;
			this.fnATEDataset 		= 	fnATEDataset;
			this.apnDataset 		= 	apnDataset;
			this.tranBurstDataset 	= 	tranBurstDataset;
			
			this.tranDataset 		= 	tranDataset;
			this.specDataset 		= 	specDataset;
			this.stabDataset 		= 	stabDataset;
			this.VCODataset			= 	VCODataset;
			
		}
			
		// each list is assigned according to the source type of its first element
		@SafeVarargs
		public DatasetList(List<PlotDataset2> ... datasets) {
			
			super();
			
			// A null or empty array leaves every list null.
			if(datasets == null || datasets.length <= 0) {
				return;
			}
			
			for(int i=0; i<datasets.length; i++) {
				
				// Skipping empty lists is also needed because get(0) below would throw on them.
				if(datasets[i] == null || datasets[i].size() <= 0) {
					continue;
				}
				
				List<PlotDataset2> dataset = datasets[i];
				
				// Only the first element's source type decides where the whole list goes. A null
				// source there makes the switch throw NullPointerException.
				PlotMeasurementType pmt = dataset.get(0).getDatasetSource();
				
				// When two lists share a type, the later one wins; for example, with two
				// phase-noise lists A then B, phnDataset ends up as B.
				switch(pmt) {
				
					case ABSOLUTE_PHASENOISE: 				phnDataset = dataset; break;
					// This type-to-field mapping must match getPlotDatasetByType, or a list filed
					// here is not found there.
					case ABSOLUTE_PHASENOISE_HIGHDRIFT: 	fnATEDataset = dataset; break;
					case ADDITIVE_PHASENOISE: 				apnDataset = dataset; break;
					case AMPLITUDE_NOISE: 					anATEDataset = dataset; break;
					case BASEBAND: 							bbDataset = dataset; break;
					case TIME_STABILITY: 					stabConvDataset = dataset; break;
					case SPECTRUM_MONITORING: 				specConvDataset = dataset; break;
					case TRANSIENT_ANALYSIS: 				tranConvDataset = dataset; break;
					case TRANSIENT_ANALYSIS_BURST: 			tranBurstDataset = dataset; break;
					case VCO_CHARACTERIZATION: 				vcoConvDataset = dataset; break;
					// Lists whose type is not listed above are dropped.
					default:								break;
				
				}
			
			}
			
		}
		
		/**
		 * The typed lists come first because Java allows only the last parameter to be varargs.
		 */
		@SafeVarargs
		public DatasetList(
				List<TransientDataset> tranDataset,
				List<SpectrumDataset> specDataset,
				List<StabilityDataset> stabDataset,
				List<VCODataset> VCODataset,
				List<PlotDataset2> ... datasets
			) {
			
			super();
			
			// There is no early return here, unlike the varargs-only constructor, because the
			// typed lists below must be stored even when no varargs are given.
			if(datasets != null && datasets.length > 0) {
			
				for(int i=0; i<datasets.length; i++) {
					
					if(datasets[i] == null || datasets[i].size() <= 0) {
						continue;
					}
					
					List<PlotDataset2> dataset = datasets[i];
					
					PlotMeasurementType pmt = dataset.get(0).getDatasetSource();
					
					switch(pmt) {
					
						case ABSOLUTE_PHASENOISE: 				phnDataset = dataset; break;
						case ABSOLUTE_PHASENOISE_HIGHDRIFT: 	fnATEDataset = dataset; break;
						case ADDITIVE_PHASENOISE: 				apnDataset = dataset; break;
						case AMPLITUDE_NOISE: 					anATEDataset = dataset; break;
						case BASEBAND: 							bbDataset = dataset; break;
						case TIME_STABILITY: 					stabConvDataset = dataset; break;
						case SPECTRUM_MONITORING: 				specConvDataset = dataset; break;
						case TRANSIENT_ANALYSIS: 				tranConvDataset = dataset; break;
						case TRANSIENT_ANALYSIS_BURST: 			tranBurstDataset = dataset; break;
						case VCO_CHARACTERIZATION: 				vcoConvDataset = dataset; break;
						default:								break;
					
					}
				
				}
			
			}
			
			// The typed lists are assigned after the loop and do not depend on it.
			this.tranDataset 		= 	tranDataset;
			this.specDataset 		= 	specDataset;
			this.stabDataset 		= 	stabDataset;
			this.VCODataset			= 	VCODataset;
		}
		
		/**
		 * All fourteen lists stay null until the setters are used.
		 */
		public DatasetList() {
			
		}
		
		public List<PlotDataset2> getPhnDataset() {
			return phnDataset;
		}
		public List<PlotDataset2> getBbDataset() {
			return bbDataset;
		}
		public List<PlotDataset2> getAnATEDataset() {
			return anATEDataset;
		}
		public List<PlotDataset2> getFnATEDataset() {
			return fnATEDataset;
		}
		public List<PlotDataset2> getApnDataset() {
			return apnDataset;
		}
		public List<PlotDataset2> getTranBurstDataset() {
			return tranBurstDataset;
		}
		public List<PlotDataset2> getTranConvDataset() {
			return tranConvDataset;
		}
		public List<PlotDataset2> getVcoConvDataset() {
			return vcoConvDataset;
		}
		public List<PlotDataset2> getStabConvDataset() {
			return stabConvDataset;
		}
		public List<PlotDataset2> getSpecConvDataset() {
			return specConvDataset;
		}
		public List<TransientDataset> getTranDataset() {
			return tranDataset;
		}
		public List<SpectrumDataset> getSpecDataset() {
			return specDataset;
		}
		public List<StabilityDataset> getStabDataset() {
			return stabDataset;
		}
		public List<VCODataset> getVCODataset() {
			return VCODataset;
		}
		
		public void setPhnDataset(List<PlotDataset2> phnDataset) {
			this.phnDataset = phnDataset;
		}

		public void setBbDataset(List<PlotDataset2> bbDataset) {
			this.bbDataset = bbDataset;
		}

		public void setAnATEDataset(List<PlotDataset2> anATEDataset) {
			this.anATEDataset = anATEDataset;
		}

		public void setFnATEDataset(List<PlotDataset2> fnATEDataset) {
			this.fnATEDataset = fnATEDataset;
		}

		public void setApnDataset(List<PlotDataset2> apnDataset) {
			this.apnDataset = apnDataset;
		}

		public void setTranConvDataset(List<PlotDataset2> tranConvDataset) {
			this.tranConvDataset = tranConvDataset;
		}

		public void setVcoConvDataset(List<PlotDataset2> vcoConvDataset) {
			this.vcoConvDataset = vcoConvDataset;
		}

		public void setStabConvDataset(List<PlotDataset2> stabConvDataset) {
			this.stabConvDataset = stabConvDataset;
		}

		public void setSpecConvDataset(List<PlotDataset2> specConvDataset) {
			this.specConvDataset = specConvDataset;
		}

		public void setTranBurstDataset(List<PlotDataset2> tranBurstDataset) {
			this.tranBurstDataset = tranBurstDataset;
		}

		public void setTranDataset(List<TransientDataset> tranDataset) {
			this.tranDataset = tranDataset;
		}

		public void setSpecDataset(List<SpectrumDataset> specDataset) {
			this.specDataset = specDataset;
		}

		public void setStabDataset(List<StabilityDataset> stabDataset) {
			this.stabDataset = stabDataset;
		}

		public void setVCODataset(List<VCODataset> vCODataset) {
			VCODataset = vCODataset;
		}
		
		/**
		 * Returns null for an unmapped type or an unset list. A null measType makes the switch
		 * throw NullPointerException. For example, BASEBAND returns the list held in bbDataset.
		 */
		public List<PlotDataset2> getPlotDatasetByType(PlotMeasurementType measType) {
			
			List<PlotDataset2> returnList = null;
			switch(measType) {
				case ABSOLUTE_PHASENOISE:				returnList = getPhnDataset();break;
				case ABSOLUTE_PHASENOISE_HIGHDRIFT:		returnList = getFnATEDataset();break;
				case ADDITIVE_PHASENOISE:				returnList = getApnDataset();break;
				case AMPLITUDE_NOISE:					returnList = getAnATEDataset();break;
				case BASEBAND:							returnList = getBbDataset();break;
				case TIME_STABILITY:					returnList = getStabConvDataset();break;
				case SPECTRUM_MONITORING:				returnList = getSpecConvDataset();break;
				case TRANSIENT_ANALYSIS:				returnList = getTranConvDataset();break;
				case TRANSIENT_ANALYSIS_BURST:			returnList = getTranBurstDataset();break;
				case VCO_CHARACTERIZATION:				returnList = getVcoConvDataset();break;
				default:
					break;
			}
			
			return returnList;
			
		}
		
	}

}
