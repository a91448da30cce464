/*
 * Command-line driver that runs a chain of steps against a JSON snapshot. main reads the run file.
 * prepare then loads its entities into the ORM store, builds a KDCloudCPSEnv from the run
 * parameters, and fills the run cache and sub cache. Each step name after the first two arguments
 * is then resolved and executed, in order, by runStep. The finally block always writes the store's
 * entities and this run's caches to the output file, in the same shape as the input.
 */
package kd.mmc.mrp.controlnode;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;

import kd.bos.orm.ORM;
import kd.mmc.mrp.controlnode.framework.step.AbstractPMRPMDataInitStep;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;

/**
 * 控制节点运行入口：MRPRunner run.json out.json Step...
 * <p>
 * run.json: {"run": {运行参数}, "cache": {key: 值}, "subcache": {key: {subKey: 值}}, "entities": {实体: [行]}}。
 * 实体载入数据存储，建立运行环境，缓存放入运行缓存，依次执行步骤（step 包或其 cps 子包中的类名），
 * 最后（步骤失败时也）把数据存储与本次运算的缓存按 run.json 的形式写入 out.json。
 */
public class MRPRunner {

    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        // args[0] is the input file read as UTF-8, args[1] the output path, and step names start
        // at args[2].
        IMRPEnvProvider env = prepare(JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)));
        try {
            for (int i = 2; i < args.length; i++) {
                AbstractMRPStep step = runStep(env, args[i]);
                System.out.println(args[i] + " [" + step.getStepDesc(Locale.getDefault()) + "] dataAmount=" + step.getDataAmount());
            }
        } finally {
            // Passing true makes the JSONObject keep insertion order, so the output lists
            // entities, cache and subcache in that order.
            JSONObject out = new JSONObject(true);
            out.put("entities", ORM.entities());
            out.put("cache", MRPCacheManager.getInst().getDatas(env));
            out.put("subcache", MRPCacheManager.getInst().getSubDatas(env));
            // DisableCircularReferenceDetect writes repeated objects in full instead of as $ref
            // references.
            Files.write(Paths.get(args[1]), JSON.toJSONString(out, SerializerFeature.PrettyFormat,
                    SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Loads the entities into the store, builds the environment and fills its cache. */
    public static IMRPEnvProvider prepare(JSONObject runFile) {
        // entities, cache and subcache are optional sections and default to an empty object.
        ORM.load(runFile.containsKey("entities") ? runFile.getJSONObject("entities") : new JSONObject());
        KDCloudCPSEnv env = new KDCloudCPSEnv(runFile.getJSONObject("run"));
        JSONObject cache = runFile.containsKey("cache") ? runFile.getJSONObject("cache") : new JSONObject();
        // Cache values are stored as strings: a string value as is, any other JSON value as its
        // JSON text, e.g. {"a":1} becomes the string {"a":1}.
        cache.forEach((key, value) -> MRPCacheManager.getInst().putData(env, key, text(value)));
        JSONObject subCache = runFile.containsKey("subcache") ? runFile.getJSONObject("subcache") : new JSONObject();
        // Each subcache value must be a JSON object; its entries become sub keys under the outer
        // key.
        subCache.forEach((key, subs) -> ((Map<?, ?>) subs).forEach((subKey, value) ->
                MRPCacheManager.getInst().putSubData(env, key, subKey.toString(), text(value))));
        return env;
    }

    /** Builds the named step with the environment and executes it. */
    public static AbstractMRPStep runStep(IMRPEnvProvider env, String name) throws ReflectiveOperationException {
        // Steps are looked up in the package of AbstractPMRPMDataInitStep, then in its cps
        // subpackage; a name found in neither fails with ClassNotFoundException from the second
        // lookup.
        String pkg = AbstractPMRPMDataInitStep.class.getPackage().getName();
        Class<?> type;
        try {
            type = Class.forName(pkg + "." + name);
        } catch (ClassNotFoundException e) {
            type = Class.forName(pkg + ".cps." + name);
        }
        // The step class needs a public constructor taking IMRPEnvProvider and must extend
        // AbstractMRPStep.
        AbstractMRPStep step = (AbstractMRPStep) type.getConstructor(IMRPEnvProvider.class).newInstance(env);
        step.execute();
        return step;
    }

    private static String text(Object value) {
        return value instanceof String ? (String) value : JSON.toJSONString(value);
    }
}
