package net.raltenix.drumsequencer.player;

public class PlayerLinearInterpolation {
  /**
   * When the rates are equal, the same array is returned, not a copy. Output length is the input
   * length scaled by the rate ratio, e.g. 44100 samples from 44100 to 22050 gives 22050. Empty
   * input yields an empty array.
   */
  public short[] interpolate (int sampleRateInHz, int newSampleRate, short[] input){
    float fraction;
    if (sampleRateInHz == newSampleRate) {
      return input;
    }
    int outputSize = Math.round((float)input.length /sampleRateInHz * newSampleRate);

    float stretch = (float) outputSize / (float) input.length;
    short[] output = new short[outputSize];
    for (int t = 0; t < outputSize; t++) {
      float arrayIndex = t / stretch; // calc location in input
      int index = (int)arrayIndex;
      int arrayIndex2 = index + 1;
      if (arrayIndex2 >= input.length) {
        arrayIndex2 = input.length - 1; // stay in input bounds
      }
      fraction = arrayIndex - index; // calc how far between  two value
      // Reduce 32 bit output value to 16 bit
      output[t] = (short)(int)((input[arrayIndex2] - input[index]) * fraction + input[index]);
    }
    return output;
  }
}
