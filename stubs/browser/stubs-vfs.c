/* Stand-in for gvfs (a GIO module): GIO's local VFS that also names http and https among its
 * schemes, so that java.awt.Desktop offers BROWSE; browsing then runs the x-scheme-handler of
 * mimeapps.list, the browser stand-in. Build: see stubs/env.sh; found through GIO_EXTRA_MODULES. */
#include <gio/gio.h>

static const gchar * const schemes[] = { "file", "http", "https", NULL };

static const gchar * const *stubs_vfs_get_supported_uri_schemes(GVfs *vfs) {
    return schemes;
}

static void stubs_vfs_class_init(gpointer klass, gpointer data) {
    G_VFS_CLASS(klass)->get_supported_uri_schemes = stubs_vfs_get_supported_uri_schemes;
}

void g_io_module_load(GIOModule *module) {
    GTypeQuery query;
    GType type;

    g_type_module_use(G_TYPE_MODULE(module)); /* stay loaded: the type below is static */
    g_vfs_get_local(); /* registers the local VFS type */
    g_type_query(g_type_from_name("GLocalVfs"), &query);
    type = g_type_register_static_simple(query.type, "StubsVfs", query.class_size,
            stubs_vfs_class_init, query.instance_size, NULL, 0);
    g_io_extension_point_implement(G_VFS_EXTENSION_POINT_NAME, type, "stubs", 20);
}

void g_io_module_unload(GIOModule *module) {
}
