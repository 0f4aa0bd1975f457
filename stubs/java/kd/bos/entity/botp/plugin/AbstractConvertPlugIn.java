// Stand-in for the host platform's conversion plug-in base (stubs/, not the real host).
package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public abstract class AbstractConvertPlugIn {
    public void afterConvert(AfterConvertEventArgs e) {
    }
}
