// Stand-in written for this project (not the library's code). Once a page passes 25% progress it
// defines window.<name> in the page, with one function per public static method of the class
// whose first parameter is a WebView; a call goes through prompt() as JSON and onJsPrompt invokes
// the method with the WebView and the call's arguments.
package cn.pedant.SafeWebViewBridge;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class InjectedChromeClient extends WebChromeClient {
    private final String injectedName;
    private final Class<?> injectedCls;
    private boolean injected;

    public InjectedChromeClient(String injectedName, Class<?> injectedCls) {
        this.injectedName = injectedName;
        this.injectedCls = injectedCls;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (newProgress <= 25) {
            injected = false;
        } else if (!injected) {
            view.loadUrl("javascript:" + buildScript());
            injected = true;
        }
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
            JsPromptResult result) {
        try {
            JSONObject call = new JSONObject(message);
            JSONArray args = call.getJSONArray("args");
            // Picks by name and argument count only, where the library also matches the arguments'
            // JavaScript types, so same-count overloads are told apart there but not here.
            Method method = findMethod(call.getString("method"), args.length() + 1);
            if (method != null) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                values[0] = view;
                for (int i = 1; i < types.length; i++) {
                    values[i] = convert(types[i], args.get(i - 1));
                }
                Object returned = method.invoke(null, values);
                // The page gets the return as plain text, with null as an empty string, where the
                // library wraps the result in JSON for its injected script to unpack.
                result.confirm(returned == null ? "" : String.valueOf(returned));
                return true;
            }
        } catch (JSONException | ReflectiveOperationException e) {
            // not a bridge call, or one the class cannot take: the WebView handles the prompt
        }
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    private String buildScript() {
        StringBuilder sb = new StringBuilder("window.").append(injectedName).append("={");
        for (Method m : injectedCls.getMethods()) {
            if (isBridged(m)) {
                // JSON.stringify turns a function argument into null, so JavaScript callbacks,
                // which the library passes to Java, arrive here as null.
                sb.append(m.getName()).append(":function(){return prompt(JSON.stringify({method:'")
                        .append(m.getName()).append("',args:Array.prototype.slice.call(arguments)}));},");
            }
        }
        return sb.append("};").toString();
    }

    private Method findMethod(String name, int parameterCount) {
        for (Method m : injectedCls.getMethods()) {
            if (isBridged(m) && m.getName().equals(name) && m.getParameterTypes().length == parameterCount) {
                return m;
            }
        }
        return null;
    }

    private static boolean isBridged(Method m) {
        Class<?>[] types = m.getParameterTypes();
        return Modifier.isStatic(m.getModifiers()) && types.length > 0 && types[0] == WebView.class;
    }

    private static Object convert(Class<?> type, Object value) {
        if (value == JSONObject.NULL) {
            return null;
        } else if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        } else if (type == long.class || type == Long.class) {
            return ((Number) value).longValue();
        } else if (type == double.class || type == Double.class) {
            return ((Number) value).doubleValue();
        } else if (type == boolean.class || type == Boolean.class) {
            return value;
        } else if (type == String.class) {
            return String.valueOf(value);
        }
        return value;
    }
}
