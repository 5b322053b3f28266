/*
 * Loads nine tone sequences from the shared resource into Nokia Sound objects once, and plays one
 * at a time unless a sound setting in GameCanvas is 0.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;

public final class SoundPlayer 
{
    private Sound[] sounds;
    
    public SoundPlayer() {
        try {
            InputStream in = new String().getClass().getResourceAsStream("/d.b");
            // readFully on the wrapper consumes bytes from in itself, so the reads below start
            // right after the skipped block.
            new DataInputStream(in).readFully(new byte[2688]);
            
            sounds = new Sound[9];
            
            // Each sequence has its own fixed length and they follow one another in the stream, so
            // this order must match the resource.
            sounds[0] = new Sound(readBytes(in, 17), Sound.FORMAT_TONE);         
            sounds[1] = new Sound(readBytes(in, 19), Sound.FORMAT_TONE);
            sounds[2] = new Sound(readBytes(in, 152), Sound.FORMAT_TONE);
            sounds[3] = new Sound(readBytes(in, 41), Sound.FORMAT_TONE);
            sounds[4] = new Sound(readBytes(in, 56), Sound.FORMAT_TONE);
            sounds[5] = new Sound(readBytes(in, 21), Sound.FORMAT_TONE);
            sounds[6] = new Sound(readBytes(in, 27), Sound.FORMAT_TONE);
            sounds[7] = new Sound(readBytes(in, 26), Sound.FORMAT_TONE);
            sounds[8] = new Sound(readBytes(in, 20), Sound.FORMAT_TONE);
            
            in.close();
            
        } catch(Exception e) {};
    }
    
    public void playSound(int sound, int loop) { 
        // A null array means loading failed before the array was made.
        if(sounds == null || GameCanvas.settings[0] == 0)
            return;
        try {
            if(sounds[sound] != null) {
                // Stopping everything first keeps at most one sequence playing.
                stopAll();
                sounds[sound].play(loop);
            }
        } catch(Exception e) {};
    }
    
    public void stopAll() {
        if(sounds != null) {
            for(int i = 0; i < sounds.length; i++) {
                if(sounds[i] != null) {
                    sounds[i].stop();
                }
            }
        }
    }
    
    private byte[] readBytes(InputStream in, int amount) {
        byte[] data = new byte[amount];
        try {
            in.read(data);
            return data;
        } catch(Exception e) {
            // Read errors give null instead of throwing.
            return null;
        }
    }
}
