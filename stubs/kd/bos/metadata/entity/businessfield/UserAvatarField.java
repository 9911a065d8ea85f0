// Stand-in for the host platform's UserAvatarField metadata.
package kd.bos.metadata.entity.businessfield;

public class UserAvatarField extends kd.bos.metadata.entity.commonfield.Field {
}
