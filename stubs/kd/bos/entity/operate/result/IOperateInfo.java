package kd.bos.entity.operate.result;

/** Stand-in for the platform's per-bill operation message. */
public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
