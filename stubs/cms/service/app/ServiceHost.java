/*
 * Stand-in for the host web service, which is not in this repository: a short example that does its part.
 * It creates the bean of an object by name, sets the bean's properties from name=value arguments, runs one
 * action and prints the result:
 *   ServiceHost <Object> insert  mainxml=<xml> [<child>xml=<xml>...] [username=.. groupuser=..]
 *   ServiceHost <Object> select  [columns=ObjId,Name] [searchdata=..|parentobjid=..] [page=.. pagesize=..] [filter=<FilterName>]
 *   ServiceHost <Object> child   childname=<Child> relfield=<Child2Object> pid=<id> [columns=..] [filter=<FilterName>]
 *   ServiceHost <Object> delete  parentobjid=<id> [childtabs=A,B] [groupuser=..]
 * filter=Phase hands the bean's own public PhaseFilter string to the call, as the host does.
 */
package cms.service.app;

import cms.service.event.QueryEvent;
import cms.service.template.TemplateTable;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ServiceHost {

    // arguments of the call itself; every other name=value sets a bean property
    private static final Set<String> CALL_ARGUMENTS = Set.of("columns", "filter", "childname", "relfield", "pid", "childtabs");

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: ServiceHost <Object> insert|select|child|delete [name=value...]");
            return;
        }
        String object = args[0];
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            params.put(args[i].substring(0, eq).toLowerCase(), args[i].substring(eq + 1));
        }
        QueryEvent event = createBean(object, params);

        String[] columns = params.getOrDefault("columns", "ObjId,Name").split(",");
        String[] datatypes = new String[columns.length];
        String filter = params.containsKey("filter") ? filter(event, params.get("filter")) : "";
        switch (args[1]) {
            case "insert":
                System.out.println(event.doInsert() ? parentObjId(event) : "not inserted");
                break;
            case "select":
                print(event.doSelect(columns, datatypes, filter));
                break;
            case "child":
                print(event.doSelectChild(params.get("childname"), params.get("relfield"), params.get("pid"), columns, datatypes, filter));
                break;
            case "delete":
                System.out.println(event.doDelete(params.getOrDefault("childtabs", "").split(",")));
                break;
            default:
                System.out.println("unknown action: " + args[1]);
        }
    }

    // the bean of an object by name, with its properties set through its setters
    public static QueryEvent createBean(String object, Map<String, String> properties) throws Exception {
        QueryEvent bean = (QueryEvent) Class.forName("com.garnovia.bean." + object + "Impl").getDeclaredConstructor().newInstance();
        setProperty(bean, "object", object);
        for (Map.Entry<String, String> property : properties.entrySet())
            if (!CALL_ARGUMENTS.contains(property.getKey())) setProperty(bean, property.getKey(), property.getValue());
        return bean;
    }

    // the bean's own public <Name>Filter string
    public static String filter(QueryEvent bean, String name) throws Exception {
        return (String) bean.getClass().getField(name + "Filter").get(bean);
    }

    public static String parentObjId(QueryEvent bean) throws Exception {
        return (String) bean.getClass().getMethod("getParentobjid").invoke(bean);
    }

    private static void setProperty(Object bean, String name, String value) throws Exception {
        for (Method m : bean.getClass().getMethods()) {
            if (!m.getName().equalsIgnoreCase("set" + name) || m.getParameterCount() != 1) continue;
            m.invoke(bean, m.getParameterTypes()[0] == int.class ? (Object) Integer.parseInt(value) : value);
            return;
        }
        throw new IllegalArgumentException(bean.getClass().getSimpleName() + " has no property " + name);
    }

    private static void print(TemplateTable table) {
        String[] names = table.getColumnNames();
        System.out.println(String.join("\t", names));
        for (int row = 0; row < table.getRowCount(); row++) {
            String[] line = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                String value = table.getFieldValue(names[i], row);
                line[i] = value == null ? "" : value;
            }
            System.out.println(String.join("\t", line));
        }
    }
}
