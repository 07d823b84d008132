/*
 * Contract for computing a T from a fraction, start and end.
 */
package io.bugtags.ui.vender.nineoldandroids.animation;

public interface TypeEvaluator<T> {
	public T evaluate(float fraction, T startValue, T endValue);
}
