// Stand-in for the media centre service's client token type (car system service, absent here).
package ecarx.xsf.mediacenter;

public interface IMediaCenterClientToken {
}
