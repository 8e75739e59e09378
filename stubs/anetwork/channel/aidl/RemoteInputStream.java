// Stand-in for the Alibaba anetwork SDK (anetwork.channel.aidl.RemoteInputStream), which is not
// served. The app uses it only as a parameter type (unnamed.Callbacks.InputStreamCallback).
package anetwork.channel.aidl;

public interface RemoteInputStream {
}
