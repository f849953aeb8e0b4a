package remote;

import android.os.IInterface;

/** The callback a certificate check (IGoogleCertificatesApi) may be given; it declares no calls of its own. */
public interface CertificateCallback extends IInterface {
}
