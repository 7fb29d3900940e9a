/*
 * Builds one fixed, ordered catalogue of Instrument objects and shares it through a static
 * accessor. Each Instrument gets a display name and a sequence of Sample objects, which are
 * created from resource-style names and sometimes from extra constructor arguments. The private
 * constructor is the only place the list is filled, and addInstrument is private, so the contents
 * cannot change after construction through this class. Callers find kits by position: they read
 * getInstrumentCount, then call getInstrument with an index from 0 up to the count minus one. An
 * index is the order in which the kit was added, so reordering the constructor blocks renumbers
 * every kit after the change.
 */
package net.raltenix.drumsequencer.project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Instruments implements Serializable {
	/**
	 * A fixed stream identifier, so instances written by Java serialization can be read back only
	 * while this value stays the same; changing it makes older streams fail with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -4654239760462419977L;

	/**
	 * Eager initialisation: the JVM builds this single instance while initialising the class, and
	 * class initialisation runs once even when several threads touch the class first, so no
	 * locking is needed in getInstance.
	 */
	private final static Instruments INSTANCE = new Instruments();
	
	/**
	 * Always returns the same object, already fully populated, because the whole catalogue is
	 * built inside the constructor before INSTANCE is assigned.
	 */
	public static Instruments getInstance() {
		return INSTANCE;
	}
	
	/**
	 * An instance field initialiser runs at the start of the constructor, before its body, so the
	 * list already exists when the constructor body calls addInstrument, even though INSTANCE is
	 * declared above this line.
	 */
	private final List<Instrument> mInstruments = new ArrayList<Instrument>();
	
	/**
	 * Appends at the end, so each kit's index is the number of kits added before it. This method
	 * is private, so the constructor is the only caller.
	 */
	private void addInstrument(Instrument instrument) {
		mInstruments.add(instrument);
	}
	
	/**
	 * Delegates to ArrayList.get, so a negative index, or one equal to or above
	 * getInstrumentCount, throws IndexOutOfBoundsException rather than returning null. Index 0 is
	 * "Punk" and the last index is "HR16".
	 */
	public Instrument getInstrument(int index)
	{
		return mInstruments.get(index);
	}
	
	/**
	 * Returns 16 for the catalogue built below, one for each addInstrument call in the
	 * constructor.
	 */
	public int getInstrumentCount()
	{
		return mInstruments.size();
	}
	
	/**
	 * Reuses a single local variable for every kit. Each block must call addInstrument before the
	 * variable is reassigned by the next new Instrument, otherwise the kit just built is silently
	 * dropped. Every Sample is a new object, so two kits that name the same sample hold separate
	 * instances.
	 */
	private Instruments() {
		Instrument instrument;
		
		// Index 0 in the catalogue, with 14 samples. Its order of addSample calls is the order in
		// which this Instrument receives them.
		instrument = new Instrument("Punk");
		instrument.addSample(new Sample("punk_bass_drum"));
		instrument.addSample(new Sample("punk_snare"));
		instrument.addSample(new Sample("punk_hithat_left"));
		instrument.addSample(new Sample("punk_open_left"));
		instrument.addSample(new Sample("punk_crash"));
		instrument.addSample(new Sample("punk_ride"));
		instrument.addSample(new Sample("punk_bell"));
		instrument.addSample(new Sample("punk_china"));
		instrument.addSample(new Sample("punk_splash"));
		instrument.addSample(new Sample("punk_tom2"));
		instrument.addSample(new Sample("punk_tom1"));
		instrument.addSample(new Sample("default_metronome_click"));
		// Uses the two-argument Sample constructor. The single-argument calls around it use the
		// other form.
		instrument.addSample(new Sample("tg500_gt_nylon_c3", 100));
		instrument.addSample(new Sample("default_bass_pop_c3"));
		addInstrument(instrument);

		// Index 1, 12 samples. The kits hold different numbers of samples, so code reading a
		// sample by position must not assume one fixed length for every kit.
		instrument = new Instrument("Metal");
		instrument.addSample(new Sample("metal_bass_left"));
		instrument.addSample(new Sample("metal_snare"));
		instrument.addSample(new Sample("metal_hithat"));
		instrument.addSample(new Sample("metal_hithat_left"));
		instrument.addSample(new Sample("metal_crash1"));
		instrument.addSample(new Sample("metal_ride"));
		instrument.addSample(new Sample("metal_tom3"));
		instrument.addSample(new Sample("metal_tom1"));
		instrument.addSample(new Sample("metal_tom5"));
		instrument.addSample(new Sample("default_metronome_click"));
		instrument.addSample(new Sample("tg500_gt_nylon_c3", 100));
		instrument.addSample(new Sample("default_bass_pop_c3"));
		addInstrument(instrument);

		// Index 2, 14 samples. Unlike the kits before and after it, this block has no
		// default_metronome_click entry and no two-argument sample.
		instrument = new Instrument("Metal 2");
		instrument.addSample(new Sample("hmbnt_36"));
		instrument.addSample(new Sample("hmbnt_37"));
		instrument.addSample(new Sample("hmbnt_38"));
		instrument.addSample(new Sample("hmbnt_42"));
		instrument.addSample(new Sample("hmbnt_43"));
		instrument.addSample(new Sample("hmbnt_46"));
		instrument.addSample(new Sample("hmbnt_47"));
		instrument.addSample(new Sample("hmbnt_49"));
		instrument.addSample(new Sample("hmbnt_50"));
		instrument.addSample(new Sample("hmbnt_51"));
		instrument.addSample(new Sample("hmbnt_52"));
		instrument.addSample(new Sample("hmbnt_53"));
		instrument.addSample(new Sample("hmbnt_54"));
		instrument.addSample(new Sample("hmbnt_55"));
		addInstrument(instrument);
		
		// Index 3, 12 samples, ending with the same three-entry tail pattern as the kits before
		// it: default_metronome_click, a two-argument sample, and a bass sample.
		instrument = new Instrument("Hip-Hop");
		instrument.addSample(new Sample("hiphop_bass_drum"));
		instrument.addSample(new Sample("hiphop_snare_left"));
		instrument.addSample(new Sample("hiphop_hithat_left"));
		instrument.addSample(new Sample("hiphop_open_left"));
		instrument.addSample(new Sample("hiphop_crash1"));
		instrument.addSample(new Sample("hiphop_ride"));
		instrument.addSample(new Sample("hiphop_tom2"));
		instrument.addSample(new Sample("hiphop_tom1"));
		instrument.addSample(new Sample("hiphop_tom3"));
		instrument.addSample(new Sample("default_metronome_click"));
		instrument.addSample(new Sample("tg500_ap_grand_c3", 100));
		instrument.addSample(new Sample("default_bass_slap_c1"));
		addInstrument(instrument);

		// Index 4, 14 samples.
		instrument = new Instrument("Jazz");
		instrument.addSample(new Sample("jazz_bass_drum"));
		instrument.addSample(new Sample("jazz_snare_left"));
		instrument.addSample(new Sample("jazz_hithat_left"));
		instrument.addSample(new Sample("jazz_open_left"));
		instrument.addSample(new Sample("jazz_crash1"));
		instrument.addSample(new Sample("jazz_ride"));
		instrument.addSample(new Sample("jazz_china"));
		instrument.addSample(new Sample("jazz_splash"));
		instrument.addSample(new Sample("jazz_tom3"));
		instrument.addSample(new Sample("jazz_tom1"));
		instrument.addSample(new Sample("jazz_tom5"));
		instrument.addSample(new Sample("default_metronome_click"));
		instrument.addSample(new Sample("tg500_ap_grand_c3", 100));
		instrument.addSample(new Sample("default_bass_pop_c3"));
		addInstrument(instrument);

		// Index 5, 10 samples, the smallest kit in the catalogue.
		instrument = new Instrument("606-Rhythms");
		instrument.addSample(new Sample("tr606_606bass"));
		instrument.addSample(new Sample("tr606_606snar"));
		instrument.addSample(new Sample("tr606_606chat"));
		instrument.addSample(new Sample("tr606_606ohat"));
		instrument.addSample(new Sample("tr606_606cymb"));
		instrument.addSample(new Sample("tr606_606ltom"));
		instrument.addSample(new Sample("tr606_606htom"));
		instrument.addSample(new Sample("default_metronome_click"));
		instrument.addSample(new Sample("tg500_ap_grand_c3", 100));
		instrument.addSample(new Sample("default_bass_slap_c1"));
		addInstrument(instrument);

		// Index 6, 15 samples.
		instrument = new Instrument("707-Rhythms");
		instrument.addSample(new Sample("tr707_bassdrum1"));
		instrument.addSample(new Sample("tr707_snare1"));
		instrument.addSample(new Sample("tr707_hhc"));
		instrument.addSample(new Sample("tr707_hho"));
		instrument.addSample(new Sample("tr707_crash"));
		instrument.addSample(new Sample("tr707_ride"));
		instrument.addSample(new Sample("tr707_lowtom"));
		instrument.addSample(new Sample("tr707_medtom"));
		instrument.addSample(new Sample("tr707_hitom"));
		instrument.addSample(new Sample("tr707_handclap"));
		instrument.addSample(new Sample("tr707_cowbell"));
		instrument.addSample(new Sample("tr707_tamb"));
		instrument.addSample(new Sample("default_metronome_click"));
		instrument.addSample(new Sample("tg500_ap_grand_c3", 100));
		instrument.addSample(new Sample("default_bass_slap_c1"));
		addInstrument(instrument);

		// Index 7, 18 samples. Its first four entries reuse names from the "707-Rhythms" block,
		// each built as a new Sample.
		instrument = new Instrument("727-Rhythms");
		instrument.addSample(new Sample("tr707_bassdrum1"));
		instrument.addSample(new Sample("tr707_snare1"));
		instrument.addSample(new Sample("tr707_hhc"));
		instrument.addSample(new Sample("tr707_crash"));
		instrument.addSample(new Sample("tr727_hi_bongo"));
		instrument.addSample(new Sample("tr727_lo_bongo"));
		instrument.addSample(new Sample("tr727_hm_conga"));
		instrument.addSample(new Sample("tr727_ho_conga"));
		instrument.addSample(new Sample("tr727_lo_conga"));
		instrument.addSample(new Sample("tr727_hi_timba"));
		instrument.addSample(new Sample("tr727_lo_timba"));
		instrument.addSample(new Sample("tr727_cabasa"));
		instrument.addSample(new Sample("tr727_maracas"));
		instrument.addSample(new Sample("tr727_s_whistl"));
		instrument.addSample(new Sample("tr727_l_whistl"));
		instrument.addSample(new Sample("default_metronome_click"));
		instrument.addSample(new Sample("tg500_ap_grand_c3", 100));
		instrument.addSample(new Sample("default_bass_slap_c1"));
		addInstrument(instrument);

		// Index 8, 13 samples.
		instrument = new Instrument("808-Rhythms");
		instrument.addSample(new Sample("tr808_bd0010"));
		instrument.addSample(new Sample("tr808_sd0050"));
		instrument.addSample(new Sample("tr808_ch"));
		instrument.addSample(new Sample("tr808_oh00"));
		instrument.addSample(new Sample("tr808_cy0000"));
		instrument.addSample(new Sample("tr808_lt00"));
		instrument.addSample(new Sample("tr808_mt00"));
		instrument.addSample(new Sample("tr808_ht00"));
		instrument.addSample(new Sample("tr808_cp"));
		instrument.addSample(new Sample("tr808_cb"));
		instrument.addSample(new Sample("default_metronome_click"));
		instrument.addSample(new Sample("tg500_ap_grand_c3", 100));
		instrument.addSample(new Sample("default_bass_slap_c1"));
		addInstrument(instrument);
		
		// Index 9, 16 samples.
		instrument = new Instrument("Rock");
		instrument.addSample(new Sample("rock_bd"));
		instrument.addSample(new Sample("rock_sn"));
		instrument.addSample(new Sample("rock_hhc"));
		instrument.addSample(new Sample("rock_hho"));
		instrument.addSample(new Sample("rock_cr"));
		instrument.addSample(new Sample("rock_rd"));
		instrument.addSample(new Sample("rock_ride_bell"));
		instrument.addSample(new Sample("rock_lt"));
		instrument.addSample(new Sample("rock_mt"));
		instrument.addSample(new Sample("rock_ht"));
		instrument.addSample(new Sample("rock_cp"));
		instrument.addSample(new Sample("rock_cb"));
		instrument.addSample(new Sample("rock_ca"));
		instrument.addSample(new Sample("default_metronome_click"));
		instrument.addSample(new Sample("tg500_gt_nylon_c3", 100));
		instrument.addSample(new Sample("default_bass_pop_c3"));
		addInstrument(instrument);
		
		// Index 10, 16 samples. It shares rock_ride_bell, rock_cb and rock_ca with "Rock"; the
		// other percussion names carry a 2 suffix.
		instrument = new Instrument("Rock 2");
		instrument.addSample(new Sample("rock_bd2"));
		instrument.addSample(new Sample("rock_sn2"));
		instrument.addSample(new Sample("rock_hhc2"));
		instrument.addSample(new Sample("rock_hho2"));
		instrument.addSample(new Sample("rock_cr2"));
		instrument.addSample(new Sample("rock_rd2"));
		instrument.addSample(new Sample("rock_ride_bell"));
		instrument.addSample(new Sample("rock_lt2"));
		instrument.addSample(new Sample("rock_mt2"));
		instrument.addSample(new Sample("rock_ht2"));
		instrument.addSample(new Sample("rock_cp2"));
		instrument.addSample(new Sample("rock_cb"));
		instrument.addSample(new Sample("rock_ca"));
		instrument.addSample(new Sample("default_metronome_click"));
		instrument.addSample(new Sample("tg500_gt_nylon_c3", 100));
		instrument.addSample(new Sample("default_bass_pop_c3"));
		addInstrument(instrument);
		
		// Index 11, 19 samples. From this kit onward, no block adds default_metronome_click.
		instrument = new Instrument("LM1-Rhythms");
		instrument.addSample(new Sample("lm1_sst"));
		instrument.addSample(new Sample("lm1_kick1"));
		instrument.addSample(new Sample("lm1_sd1"));
		instrument.addSample(new Sample("lm1_clap"));
		// Uses the six-argument Sample constructor: 0 followed by four equal float values. Some
		// entries in this block pass 0.25f instead of 0.5f.
		instrument.addSample(new Sample("lm1_chh", 0, 0.5f, 0.5f, 0.5f, 0.5f));
		instrument.addSample(new Sample("lm1_lotom", 0, 0.5f, 0.5f, 0.5f, 0.5f));
		instrument.addSample(new Sample("lm1_ohh", 0, 0.5f, 0.5f, 0.5f, 0.5f));
		instrument.addSample(new Sample("lm1_midtom", 0, 0.5f, 0.5f, 0.5f, 0.5f));
		instrument.addSample(new Sample("lm1_crash", 0, 0.25f, 0.25f, 0.25f, 0.25f));
		instrument.addSample(new Sample("lm1_hitom", 0, 0.5f, 0.5f, 0.5f, 0.5f));
		instrument.addSample(new Sample("lm1_ride", 0, 0.5f, 0.5f, 0.5f, 0.5f));
		instrument.addSample(new Sample("lm1_cowb"));
		instrument.addSample(new Sample("lm1_tamb", 0, 0.25f, 0.25f, 0.25f, 0.25f));
		instrument.addSample(new Sample("lm1_conga"));
		instrument.addSample(new Sample("lm1_congal"));
		instrument.addSample(new Sample("lm1_cabasa"));
		instrument.addSample(new Sample("lm1_bp"));
		instrument.addSample(new Sample("tg500_ap_grand_c3", 100));
		instrument.addSample(new Sample("default_bass_pop_c3"));
		addInstrument(instrument);
		
		// Index 12, 15 samples. Its first entry reuses lm1_sst from the previous kit.
		instrument = new Instrument("RZ1");
		instrument.addSample(new Sample("lm1_sst"));
		instrument.addSample(new Sample("rz1_kirz"));
		instrument.addSample(new Sample("rz1_snrz"));
		instrument.addSample(new Sample("rz1_clrz"));
		instrument.addSample(new Sample("rz1_hcrz", 0, 0.5f, 0.5f, 0.5f, 0.5f));
		instrument.addSample(new Sample("rz1_horz", 0, 0.5f, 0.5f, 0.5f, 0.5f));
		instrument.addSample(new Sample("rz1_ccrz", 0, 0.5f, 0.5f, 0.5f, 0.5f));
		instrument.addSample(new Sample("rz1_crrz"));
		instrument.addSample(new Sample("rz1_tm1rz"));
		instrument.addSample(new Sample("rz1_tm2rz"));
		instrument.addSample(new Sample("rz1_tm3rz"));
		instrument.addSample(new Sample("rz1_cbrz"));
		instrument.addSample(new Sample("rz1_rsrz"));
		instrument.addSample(new Sample("tg500_ap_grand_c3", 100));
		instrument.addSample(new Sample("default_bass_pop_c3"));
		addInstrument(instrument);
		
		// Index 13, 21 samples, tied with the next kit as the largest.
		instrument = new Instrument("DRM1");
		instrument.addSample(new Sample("drm1_rim"));
		instrument.addSample(new Sample("drm1_bd1"));
		instrument.addSample(new Sample("drm1_sd1"));
		instrument.addSample(new Sample("drm1_clap"));
		instrument.addSample(new Sample("drm1_chh1"));
		instrument.addSample(new Sample("drm1_ohh1", 0, 0.5f, 0.5f, 0.5f, 0.5f));
		instrument.addSample(new Sample("drm1_crash", 0, 0.5f, 0.5f, 0.5f, 0.5f));
		instrument.addSample(new Sample("drm1_ride", 0, 0.5f, 0.5f, 0.5f, 0.5f));
		instrument.addSample(new Sample("drm1_tom1"));
		instrument.addSample(new Sample("drm1_tom2"));
		instrument.addSample(new Sample("drm1_tom3"));
		instrument.addSample(new Sample("drm1_tamb"));
		instrument.addSample(new Sample("drm1_cow"));
		instrument.addSample(new Sample("drm1_conga1"));
		instrument.addSample(new Sample("drm1_conga2"));
		instrument.addSample(new Sample("drm1_conga3"));
		instrument.addSample(new Sample("drm1_timb1"));
		instrument.addSample(new Sample("drm1_timb2"));
		instrument.addSample(new Sample("drm1_cabasa"));
		instrument.addSample(new Sample("tg500_gt_nylon_c3", 100));
		instrument.addSample(new Sample("default_bass_pop_c3"));
		addInstrument(instrument);
		
		// Index 14. It matches "DRM1" entry for entry, except at positions 2, 3, 5 and 6 (counting
		// from 1), where the bd, sd, chh and ohh names end in 2 instead of 1.
		instrument = new Instrument("DRM1 - 2");
		instrument.addSample(new Sample("drm1_rim"));
		instrument.addSample(new Sample("drm1_bd2"));
		instrument.addSample(new Sample("drm1_sd2"));
		instrument.addSample(new Sample("drm1_clap"));
		instrument.addSample(new Sample("drm1_chh2"));
		instrument.addSample(new Sample("drm1_ohh2", 0, 0.5f, 0.5f, 0.5f, 0.5f));
		instrument.addSample(new Sample("drm1_crash", 0, 0.5f, 0.5f, 0.5f, 0.5f));
		instrument.addSample(new Sample("drm1_ride", 0, 0.5f, 0.5f, 0.5f, 0.5f));
		instrument.addSample(new Sample("drm1_tom1"));
		instrument.addSample(new Sample("drm1_tom2"));
		instrument.addSample(new Sample("drm1_tom3"));
		instrument.addSample(new Sample("drm1_tamb"));
		instrument.addSample(new Sample("drm1_cow"));
		instrument.addSample(new Sample("drm1_conga1"));
		instrument.addSample(new Sample("drm1_conga2"));
		instrument.addSample(new Sample("drm1_conga3"));
		instrument.addSample(new Sample("drm1_timb1"));
		instrument.addSample(new Sample("drm1_timb2"));
		instrument.addSample(new Sample("drm1_cabasa"));
		instrument.addSample(new Sample("tg500_gt_nylon_c3", 100));
		instrument.addSample(new Sample("default_bass_pop_c3"));
		addInstrument(instrument);
		
		// Index 15, the last kit, with 11 samples. It has neither the metronome click nor a
		// two-argument sample, only a bass sample after its percussion entries.
		instrument = new Instrument("HR16");
		instrument.addSample(new Sample("hr16_01_kick1"));
		instrument.addSample(new Sample("hr16_39_snare1"));
		instrument.addSample(new Sample("hr16_12_closehat1"));
		instrument.addSample(new Sample("hr16_15_openhat1"));
		instrument.addSample(new Sample("hr16_21_crashcymbal"));
		instrument.addSample(new Sample("hr16_32_ridecymbal"));
		instrument.addSample(new Sample("hr16_55_tom_low"));
		instrument.addSample(new Sample("hr16_54_tom_medium"));
		instrument.addSample(new Sample("hr16_53_tom_high"));
		instrument.addSample(new Sample("hr16_52_tambourine"));
		instrument.addSample(new Sample("default_bass_pop_c3"));
		addInstrument(instrument);
	}
}
