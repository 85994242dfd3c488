package noisy;

import java.util.Random;

/**
 * Stand-in for the small noise library that AIGraph draws its loading animation with: 2-D Perlin
 * (gradient) noise from a seeded permutation, summed over octaves that each double the frequency
 * and scale the amplitude by the persistence, then divided by the sum of the amplitudes so the
 * result stays within -1..1.
 */
public class Noisy
{
	private final int[] permutation = new int[512];
	private final int octaves;
	private final float persistence;

	public Noisy(int seed, float octaves, float persistence)
	{
		this.octaves = Math.max(1, Math.round(octaves));
		this.persistence = persistence;
		Random random = new Random(seed);
		for (int i = 0; i < 256; i++)
			permutation[i] = i;
		for (int i = 255; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = permutation[i];
			permutation[i] = permutation[j];
			permutation[j] = swap;
		}
		System.arraycopy(permutation, 0, permutation, 256, 256);
	}

	public float perlinNoise2D(float x, float y)
	{
		float total = 0.0f;
		float amplitudes = 0.0f;
		float amplitude = 1.0f;
		float frequency = 1.0f;
		for (int i = 0; i < octaves; i++) {
			total += noise(x * frequency, y * frequency) * amplitude;
			amplitudes += amplitude;
			amplitude *= persistence;
			frequency *= 2.0f;
		}
		return total / amplitudes;
	}

	/** One octave: the gradients of the four lattice corners around (x, y), blended smoothly. */
	private float noise(float x, float y)
	{
		int left = (int)Math.floor(x);
		int top = (int)Math.floor(y);
		float dx = x - left;
		float dy = y - top;
		int column = left & 255;
		int row = top & 255;
		float u = fade(dx);
		float v = fade(dy);
		float upper = lerp(u, gradient(permutation[permutation[column] + row], dx, dy),
				gradient(permutation[permutation[column + 1] + row], dx - 1, dy));
		float lower = lerp(u, gradient(permutation[permutation[column] + row + 1], dx, dy - 1),
				gradient(permutation[permutation[column + 1] + row + 1], dx - 1, dy - 1));
		return lerp(v, upper, lower);
	}

	private static float fade(float t)
	{
		return t * t * t * (t * (t * 6 - 15) + 10);
	}

	private static float lerp(float t, float a, float b)
	{
		return a + t * (b - a);
	}

	/** The dot product of (x, y) with one of eight gradients picked by hash. */
	private static float gradient(int hash, float x, float y)
	{
		switch (hash & 7) {
		case 0: return x + y;
		case 1: return -x + y;
		case 2: return x - y;
		case 3: return -x - y;
		case 4: return x;
		case 5: return -x;
		case 6: return y;
		default: return -y;
		}
	}
}
