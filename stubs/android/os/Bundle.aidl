// Outside code: lets Debian's aidl accept Bundle in the billing contract.
package android.os;

parcelable Bundle;
