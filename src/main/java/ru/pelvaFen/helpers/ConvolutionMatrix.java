/*
 * Applies a 3x3 weighted kernel to each interior pixel of a bitmap. Callers fill Matrix through
 * setAll or applyConfig and set Factor and Offset. They then pass the instance to
 * computeConvolution3x3, which builds a new bitmap and recycles the source.
 */
package ru.pelvaFen.helpers;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ConvolutionMatrix
{

	public static final int SIZE = 3;

	public double[][] Matrix;
	public double Factor = 1;
	/**
	 * Added to each channel after the division by Factor, so the default of 1 lifts every channel
	 * by one before clamping.
	 */
	public double Offset = 1;

	public ConvolutionMatrix(int size) {
		Matrix = new double[size][size];
	}

	public void setAll(double value) {
		for (int x = 0; x < SIZE; ++x) {
			for (int y = 0; y < SIZE; ++y) {
				Matrix[x][y] = value;
			}
		}
	}

	public void applyConfig(double[][] config) {
		for(int x = 0; x < SIZE; ++x) {
			for(int y = 0; y < SIZE; ++y) {
				Matrix[x][y] = config[x][y];
			}
		}
	}

	/**
	 * Pixels in the first and last row and column are never written, so they keep the content the
	 * new bitmap was created with. src is recycled at the end, so callers must not use it
	 * afterwards.
	 */
	public static Bitmap computeConvolution3x3(Bitmap src,
											   ConvolutionMatrix matrix)
	{
		int width = src.getWidth();
		int height = src.getHeight();
		Bitmap result = Bitmap.createBitmap(width, height, src.getConfig());

		int A, R, G, B;
		int sumR, sumG, sumB;
		int[][] pixels = new int[SIZE][SIZE];

		for (int y = 0; y < height - 2; ++y)
		{
			for (int x = 0; x < width - 2; ++x)
			{
				// get pixel matrix
				for (int i = 0; i < SIZE; ++i)
				{
					for (int j = 0; j < SIZE; ++j)
					{
						pixels[i][j] = src.getPixel(x + i, y + j);
					}
				}

				// get alpha of center pixel
				A = Color.alpha(pixels[1][1]);

				// init color sum
				sumR = sumG = sumB = 0;

				// get sum of RGB on matrix
				for (int i = 0; i < SIZE; ++i)
				{
					for (int j = 0; j < SIZE; ++j)
					{
						// Each += narrows the double back to int and drops fractions. For example,
						// with every weight 1 and red 100 in all nine pixels, sumR is 900; Factor
						// 9 and Offset 1 then give R = 101.
						sumR += (Color.red(pixels[i][j]) * matrix.Matrix[i][j]);
						sumG += (Color.green(pixels[i][j]) * matrix.Matrix[i][j]);
						sumB += (Color.blue(pixels[i][j]) * matrix.Matrix[i][j]);
					}
				}

				// get final Red
				R = (int) (sumR / matrix.Factor + matrix.Offset);
				if(R < 0) { R = 0; }
				else if(R > 255) { R = 255; }

				// get final Green
				G = (int) (sumG / matrix.Factor + matrix.Offset);
				if(G < 0) { G = 0; }
				else if(G > 255) { G = 255; }

				// get final Blue
				B = (int) (sumB / matrix.Factor + matrix.Offset);
				if(B < 0) { B = 0; }
				else if(B > 255) { B = 255; }

				// apply new pixel
				result.setPixel(x + 1, y + 1, Color.argb(A, R, G, B));
			}
		}

		src.recycle();
		// final image
		return result;
	}
}
