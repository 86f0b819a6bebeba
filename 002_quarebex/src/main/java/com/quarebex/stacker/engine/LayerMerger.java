/*
 * Builds one wide canvas holding two of the project's output images side by side, then writes it
 * back to the project as a new output called "stereo" at the given position.
 */
package com.quarebex.stacker.engine;

/**
 * Merges layers from a stack, used for extract left/right for stereo activities.
 */
public class LayerMerger {
	Project document;

	public LayerMerger(Project doc) {
		this.document = doc;
	}

	void merge(int layer1index, int layer2index, boolean mergeLeftRight, int insertPosition) {
		StackResult a = document.getOutputImages().get(layer1index);
		StackResult b = document.getOutputImages().get(layer2index);
		Canvas aImage = a.getImage();
		Canvas bImage = b.getImage();
		Canvas mergedLayer = new Canvas(aImage.getWidth() + bImage.getWidth(), Math.max(aImage.getHeight(), bImage.getHeight()));
		mergedLayer.setColorSpace(aImage.getColorSpace());
		mergedLayer.setDataType(aImage.getDataType());

		int aPos = 0;
		int bPos = aImage.getWidth();
		// With mergeLeftRight false, the second image sits at x 0 and the first image starts at
		// the second's width.
		if (!mergeLeftRight) {
			// swap position
			aPos = bImage.getWidth();
			bPos = 0;
		}
		aImage.copyTo(mergedLayer, aPos, 0);
		bImage.copyTo(mergedLayer, bPos, 0);

		document.writeOutput(mergedLayer, "stereo", insertPosition, null, null);

	}

}
