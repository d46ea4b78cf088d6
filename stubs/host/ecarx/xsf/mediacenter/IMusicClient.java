// Stand-in for the media centre service's wire music client (car system service, absent here): the requests the service sends to the playing app.
package ecarx.xsf.mediacenter;

public interface IMusicClient {
    boolean onNext();

    boolean onPrevious();

    boolean onPlay();

    boolean onPause();
}
