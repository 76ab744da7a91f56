// Service layer of the second sample applet.
__framework.register("pages/index/index", { data: { text: "Hello" } });
