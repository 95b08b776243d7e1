/*
 * Contract between a media playback controller overlay and its owner: the owner pushes times and
 * states (playing, paused, ended, loading, error, replay allowed) into the overlay, and user
 * actions (play/pause, seeking, replay, shown/hidden) come back through Listener.
 */
package kr.co.cyroza.gallery.droid.ui;

public interface ControllerOverlay {
    
    public interface Listener {
        public void onPlayPause();
        
        public void onSeekStart();

        public void onSeekMove(int time);
        
        public void onSeekEnd(int time );
        
        public void onShown();
        
        public void onHidden();
        
        public void onReplay();
    }
    
    public void setTimes(int currentTime, int totalTime);
    
    public void resetTime();
    
    public void setListener(Listener listener);
    
    public void show();
    
    public void hide();
    
    public void showPlaying();

    public void showPaused();
    
    public void showEnded();
    
    public void showLoading();
    
    public void showErrorMessage(String message);
    
    public void setCanReplay(boolean canReplay);
}
