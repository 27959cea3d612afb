/*
 * Holds a labelled integer range with a step, and can be built only through QuoteBuilder because
 * the constructor and setters are private. The builder mutates a single Quote, and build returns
 * that same instance, so with-calls made after build change the object already returned. Values
 * left unset stay 0.
 */
package com.renmelia.consumer.entities;

public class Quote {
	
	private String label;
	private int minValue;
	private int maxValue;
	private int stepValue;
	
	private Quote() {}

	public String getLabel() {
		return label;
	}

	private void setLabel(String label) {
		this.label = label;
	}

	public int getMinValue() {
		return minValue;
	}

	private void setMinValue(int minValue) {
		this.minValue = minValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	private void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

	public int getStepValue() {
		return stepValue;
	}

	private void setStepValue(int stepValue) {
		this.stepValue = stepValue;
	}
	
	public static class QuoteBuilder {
		private Quote range;
		
		public QuoteBuilder(String label) {
			range = new Quote();
			range.setLabel(label);
		}
		
		public QuoteBuilder withMinValue(int min) {
			range.setMinValue(min);
			return this;
		}
		
		public QuoteBuilder withMaxValue(int max) {
			range.setMaxValue(max);
			return this;
		}
		
		public QuoteBuilder withStepValue(int step) {
			range.setStepValue(step);
			return this;
		}
		
		public Quote build() {
			return range;
		}
	}
}
