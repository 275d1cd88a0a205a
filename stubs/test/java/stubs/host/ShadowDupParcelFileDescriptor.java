package stubs.host;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Stands in for dup(2) behind ParcelFileDescriptor.dup(FileDescriptor): Robolectric's version
 * copies the file's bytes into a new file, and the descriptor it returns has no number
 * (getFd() fails). Here the duplicate is the same file, pipe or device opened again through
 * /proc/self/fd; what cannot be opened again (a socket) is left to Robolectric's version. The rest
 * of Robolectric's ParcelFileDescriptor shadow stays as it is.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDupParcelFileDescriptor extends ShadowParcelFileDescriptor {

	@Implementation
	protected static ParcelFileDescriptor dup(FileDescriptor orig) throws IOException {
		try {
			Field number = FileDescriptor.class.getDeclaredField("fd");
			number.setAccessible(true);
			return ParcelFileDescriptor.open(new File("/proc/self/fd/" + number.getInt(orig)),
					ParcelFileDescriptor.MODE_READ_WRITE);
		} catch (IOException | ReflectiveOperationException e) {
			return ShadowParcelFileDescriptor.dup(orig);
		}
	}
}
