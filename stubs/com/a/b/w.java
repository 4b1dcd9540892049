// Stands in for the USB serial library's read callback, called as com.a.b.w (no registry serves it):
// a(data) is handed the bytes that the device reads.
package com.a.b;

public interface w {

    void a(byte[] data);
}
