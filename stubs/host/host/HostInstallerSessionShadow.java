/*
 * Plain stand-in for the host's package installer session. Robolectric cannot parse an APK, so
 * the host's package file is a properties file (package, uid, versionCode): on commit the host
 * installs that package and sends the result to the session's status receiver.
 */
package host;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

@Implements(value = PackageInstaller.Session.class)
public class HostInstallerSessionShadow extends ShadowPackageInstaller.ShadowSession {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    /**
     * Name, offset and length are ignored, so every write goes into one buffer.
     */
    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
        return written;
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        SystemServer.current.installPackageFile(written.toByteArray(), statusReceiver);
    }
}
