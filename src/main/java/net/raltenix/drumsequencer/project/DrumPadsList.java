/*
 * Holds the available drum pad layouts in one shared instance, which is created when the class
 * loads. The constructor builds the single Rock layout, and getDrumPads hands out layouts by
 * index.
 */
package net.raltenix.drumsequencer.project;

import java.util.ArrayList;
import java.util.List;

public class DrumPadsList {
	
	private List<DrumPads> mDrumPads;
	private static DrumPadsList INSTANCE = new DrumPadsList();
	
	private DrumPadsList() {
		mDrumPads = new ArrayList<DrumPads>();
		// ==== Add some DrumPads Layouts ====
		
		List<DrumPad> padRock1 = new ArrayList<DrumPad>();
		// Pads are listed row by row from cell row 4 down to row 0. Rows 4 and 3 have five pads
		// each and the other rows four, so there are 22 pads in all.
		padRock1.add(new DrumPad(0,4, new int[]{0x41}));
		padRock1.add(new DrumPad(1,4, new int[]{0x42}));
		padRock1.add(new DrumPad(2,4, new int[]{0x45}));
		padRock1.add(new DrumPad(3,4, new int[]{0x46}));
		padRock1.add(new DrumPad(4,4, new int[]{0x47}));

		padRock1.add(new DrumPad(0,3, new int[]{0x3C}));
		padRock1.add(new DrumPad(1,3, new int[]{0x3D}));
		padRock1.add(new DrumPad(2,3, new int[]{0x3E}));
		padRock1.add(new DrumPad(3,3, new int[]{0x3F}));
		padRock1.add(new DrumPad(4,3, new int[]{0x48}));

		padRock1.add(new DrumPad(0,2, new int[]{46}));
		padRock1.add(new DrumPad(1,2, new int[]{49}));
		padRock1.add(new DrumPad(2,2, new int[]{37}));
		padRock1.add(new DrumPad(3,2, new int[]{56}));

		padRock1.add(new DrumPad(0,1, new int[]{51}));
		padRock1.add(new DrumPad(1,1, new int[]{50}));
		padRock1.add(new DrumPad(2,1, new int[]{47}));
		padRock1.add(new DrumPad(3,1, new int[]{43}));

		padRock1.add(new DrumPad(0,0, new int[]{42}));
		padRock1.add(new DrumPad(1,0, new int[]{38}));
		padRock1.add(new DrumPad(2,0, new int[]{36}));
		padRock1.add(new DrumPad(3,0, new int[]{39}));
		
		// An ArrayList is passed in, so setPadMidiNoteByCellPosition can later add pads to this
		// layout.
		addDrumPads(new DrumPads("Rock", 3,3, padRock1 ));
	}
	
	
	
	public static DrumPadsList getInstance() {
		return INSTANCE;
	}
	
	private void addDrumPads(DrumPads drumPads) {
		mDrumPads.add(drumPads);
	}
	
	/**
	 * Only index 0 exists, and other indexes throw from ArrayList.get. The stored layout itself is
	 * returned, not a copy.
	 */
	DrumPads getDrumPads(int i) {
		return mDrumPads.get(i);
	}
	
}
