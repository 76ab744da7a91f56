// Service layer of the sample applet.
__framework.register("pages/index/index", { data: { text: "Hello" } });
__framework.register("pages/logs/logs", { data: { logs: [] } });
__framework.register("pages/about/about", { data: {} });
