/*
 * Fits a least-squares parabola through the profile points at the given indices and solves the 3×3
 * normal equations with Cramer's rule. An entry equal to index is replaced by the point before it.
 */
package dorrito.apph.data.spur;

import java.util.List;

public class SpurUtilities {
	public static final double[] getRegressionCoefficients2ndOrder(List<Integer> spurIndices, double[][] profile, int index){
		double[] x = new double[spurIndices.size()];
		double[] y = new double[spurIndices.size()];
		for (int i = 0; i < spurIndices.size(); i++) {
			int index_ = spurIndices.get(i);
			if(index_ == index && index != 0){
				x[i] = profile[0][index_-1];
				y[i] = profile[1][index_-1];
			} else {
				x[i] = profile[0][index_];
				y[i] = profile[1][index_];
			}
		}
		double _N=0,_Sx=0,_Sxx=0,_Sxxx=0,_Sxxxx=0,_Sy=0,_Sxy=0,_Sxxy=0;
		for(int k=0; k<x.length; k++){
			_N+=1;
			_Sx+=x[k];
			_Sxx+=x[k]*x[k];
			_Sxxx+=x[k]*x[k]*x[k];
			_Sxxxx+=x[k]*x[k]*x[k]*x[k];
			_Sy+=y[k];
			_Sxy+=x[k]*y[k];
			_Sxxy+=x[k]*x[k]*y[k];			
		}
		// The returned {_a0, _a1, _a2} are the x², x and constant terms: (0,1), (1,2), (2,5) give
		// {1, 0, 1}; with fewer than three distinct x values _a is 0 and the results are NaN or
		// infinite.
		double _a=_N*_Sxx*_Sxxxx-_Sx*_Sx*_Sxxxx-_N*_Sxxx*_Sxxx+2*_Sx*_Sxx*_Sxxx-_Sxx*_Sxx*_Sxx;
		double _a0=(_Sy*_Sx*_Sxxx-_Sxy*_N*_Sxxx-_Sy*_Sxx*_Sxx+_Sxy*_Sx*_Sxx+_Sxxy*_N*_Sxx-_Sxxy*_Sx*_Sx)/_a;
		double _a1=(_Sxy*_N*_Sxxxx-_Sy*_Sx*_Sxxxx+_Sy*_Sxx*_Sxxx-_Sxxy*_N*_Sxxx-_Sxy*_Sxx*_Sxx+_Sxxy*_Sx*_Sxx)/_a;
		double _a2=(_Sy*_Sxx*_Sxxxx-_Sxy*_Sx*_Sxxxx-_Sy*_Sxxx*_Sxxx+_Sxy*_Sxx*_Sxxx+_Sxxy*_Sx*_Sxxx-_Sxxy*_Sxx*_Sxx)/_a;
		return new double[]{_a0,_a1,_a2};
	}

	
}
