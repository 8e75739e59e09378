// Stand-in for the Alibaba anetwork SDK (anetwork.channel.aidl.Connection), which is not served.
// The app uses it only as a return type (unnamed.RequestSender.getConnection).
package anetwork.channel.aidl;

public interface Connection {
}
