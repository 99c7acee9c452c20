/*
 * Defines the operations a screen can call on a remote player: state queries, playback, playlist,
 * queue and media-library commands, volume changes, phone-call hooks and a raw request
 * passthrough. FoobarBackground is one implementation and builds each operation as a single server
 * request.
 */
package com.jalrerix.foobar2000controller.common.control;

import com.jalrerix.foobar2000controller.common.comms.BaseResponse;
import com.jalrerix.foobar2000controller.common.comms.IBaseRequest;
import com.jalrerix.foobar2000controller.common.holder.Song;

public interface IPlayControl {

    /**
     * State queries; in FoobarBackground each one makes a new server request instead of reading a
     * cached value.
     */
    public Song getPlayingSong();
    public int getPlayingStatus();
    public int getVolume();

    /**
     * In FoobarBackground this returns the song parsed from the reply to the toggle, or null when
     * there is no reply.
     */
    public Song PlayPause();
    public void Stop();
    public void Next();
    public void NextRandom();
    public void Previous();
    public void StartSong(int position, int playlistID);
    public void ChangePlaybackOrder(int order);
    public void SAC(boolean on);
    public void JumpTo(int position_percent);
    public void FastForward(int amount);
    public void Rewind(int amount);
    public void RateSong(int rate, int position);
    public void ChangePlaylist(int position);
    public void ChangePage(int pageNumber);
    public void RemoveSongFromPlaylist(int position);
    public void ChangePlaylistItemsPerPage(int count);
    public void EnqueueSong(int position);
    public void DequeueSong(int position);
    public void EnqueueAlbum();
    public void FlushQueue();
    public void QueryMediaLibrary(String text);
    public void Search(String search);
    public void MediaLibraryStep(String node);
    public void MediaLibraryStepAndQueue(String node);
    public void MediaLibraryBack();
    public void MediaLibraryBack(int position);
    public Song ToggleMute();
    public void VolumeUp(int amount);
    public void VolumeDown(int amount);
    public void SetVolume(int value);

    // Phone-related stuff
    public void onIncomingCall();
    /**
     * In FoobarBackground an outgoing call is delegated to onCallAnswered.
     */
    public void onOutgoingCall();
    public void onCallAnswered();
    public void onCallEnded();

    /**
     * Sends a request built by the caller and returns the server's raw response.
     */
    public BaseResponse GenericRequest(IBaseRequest request);


}
