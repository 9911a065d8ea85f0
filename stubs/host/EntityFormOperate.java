// Host stand-in: an entity operation looked up by key (FormMetadataCache.getFormOperation).
package host;

import kd.bos.entity.operate.IEntityOperate;
import kd.bos.form.operate.FormOperate;

public class EntityFormOperate extends FormOperate implements IEntityOperate {
    private boolean remoteInvoke;

    public EntityFormOperate(String operateKey, String entityId) {
        super(operateKey, entityId, null, null);
    }

    @Override
    public void setRemoteInvoke(boolean remoteInvoke) {
        this.remoteInvoke = remoteInvoke;
    }

    public boolean isRemoteInvoke() {
        return remoteInvoke;
    }
}
