/*
 * Command-line client that loads SDK settings from the properties file named in the first
 * argument, builds an SDK, and sends one request whose fields come from the arguments after the
 * third. A second argument of "transact" calls transact and any other value calls query, with the
 * third argument as the function number.
 */
import com.wellebex.fcloud.ufx.sdk.UfxSDK;
import com.wellebex.fcloud.ufx.sdk.builder.PropertiesUfxSDKBuilder;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 示例：UfxExample 配置文件 transact|query 功能号 [key=value ...]
 */
public class UfxExample {

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            props.load(in);
        }
        UfxSDK ufxSDK = new PropertiesUfxSDKBuilder(props).build();
        Map<String, Object> request = new HashMap<String, Object>();
        // Splitting with limit 2 keeps any '=' that appears inside a value. An argument with no
        // '=' at all fails with ArrayIndexOutOfBoundsException.
        for (int i = 3; i < args.length; i++) {
            String[] keyValue = args[i].split("=", 2);
            request.put(keyValue[0], keyValue[1]);
        }
        try {
            if ("transact".equals(args[1])) {
                System.out.println(ufxSDK.transact(args[2], request));
            } else {
                System.out.println(ufxSDK.query(args[2], request));
            }
        } catch (RuntimeException e) {
            // Only unchecked failures are caught, and only their message is printed; checked
            // exceptions still leave main.
            System.out.println(e.getMessage());
        }
    }
}
