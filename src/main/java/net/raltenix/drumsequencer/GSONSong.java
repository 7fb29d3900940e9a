/*
 * Plain song record holding an id, text fields, a tempo and a duration in seconds, read and
 * written only through getters and setters.
 */
package net.raltenix.drumsequencer;

public class GSONSong{

	private int songId;
	private String songTitle;
    private int songTempo;
	private String songArtistName;
	private String songDescription;
    private int songDuration;

    public int getId() {
        return songId;
    }
    public void setId(int songId) {
        this.songId= songId;
    }

    public String getTitle() {
        return songTitle;
    }
    public void setTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public String getArtistName() {
        return songArtistName;
    }
    public void setArtistName(String songArtistName) {
        this.songArtistName = songArtistName;
    }

    public String getDescription() { return songDescription; }
    public void setDescription(String songDescription) {
        this.songDescription = songDescription;
    }

    public int getTempo() {
        return songTempo;
    }

    public void setTempo(int songTempo) {
        this.songTempo= songTempo;
    }

    public int getDuration() {
        return songDuration;
    }

    public void setDuration(int songDuration)
    {
        this.songDuration= songDuration;
    }

    /**
     * Splits the seconds into minutes and seconds, each padded to two digits: 125 gives "02:05".
     * Minutes are not carried into hours, so 3725 gives "62:05".
     */
    public String getDurationString() {
        int min = songDuration / 60;
        int sec = songDuration % 60;

        return String.format("%02d",min)+":"+String.format("%02d",sec);
    }
}
