# Builds squares.onnx, the tiny detector used by VisionTest: for a 1x3xHxW RGB input in 0..1 it
# outputs [1,2,6] rows (left, top, right, bottom, score, classId) boxing the red (class 0) and the
# blue (class 1) pixels; score is 1 when such pixels exist, else 0.
# Run: /usr/bin/python3 make_squares_model.py  (Debian's python3-onnx)
from onnx import TensorProto, checker, helper, save

nodes, inits = [], []


def const(name, values, dtype=TensorProto.INT64):
    inits.append(helper.make_tensor(name, dtype, [len(values)], values))
    return name


def op(kind, inputs, out, **attrs):
    nodes.append(helper.make_node(kind, inputs, [out], **attrs))
    return out


const("i0", [0]), const("i1", [1]), const("i2", [2]), const("one", [1.0], TensorProto.FLOAT)
const("half", [0.5], TensorProto.FLOAT), const("row", [1, 1, 6])
rgb = [op("Gather", ["x", i], c, axis=1) for i, c in (("i0", "r"), ("i1", "g"), ("i2", "b"))]
rows = []
for cls, (main, a, b) in enumerate([("r", "g", "b"), ("b", "r", "g")]):
    p = f"c{cls}_"
    score = op("Sub", [op("Sub", [main, a], p + "d1"), b], p + "d2")
    mask = op("Cast", [op("Greater", [score, "half"], p + "m")], p + "mf", to=TensorProto.FLOAT)
    cols = op("ReduceMax", [mask], p + "cols", axes=[1, 2], keepdims=0)  # [1,W]
    lines = op("ReduceMax", [mask], p + "rows", axes=[1, 3], keepdims=0)  # [1,H]
    edges = []
    for name, v in (("l", cols), ("t", lines)):
        first = op("ArgMax", [v], p + name, axis=1)
        last = op("ArgMax", [v], p + name + "last", axis=1, select_last_index=1)
        edges.append(op("Cast", [first], p + name + "f", to=TensorProto.FLOAT))
        edges.append(op("Add", [op("Cast", [last], p + name + "lf", to=TensorProto.FLOAT), "one"], p + name + "e"))
    found = op("ReduceMax", [cols], p + "s", axes=[1], keepdims=1)
    cid = const(p + "id", [float(cls)], TensorProto.FLOAT)
    flat = op("Concat", [edges[0], edges[2], edges[1], edges[3], found, op("Unsqueeze", [cid, "i0"], p + "idu")], p + "c", axis=1)
    rows.append(op("Reshape", [flat, "row"], p + "row"))
op("Concat", rows, "boxes", axis=1)

graph = helper.make_graph(
    nodes, "squares",
    [helper.make_tensor_value_info("x", TensorProto.FLOAT, [1, 3, "h", "w"])],
    [helper.make_tensor_value_info("boxes", TensorProto.FLOAT, [1, 2, 6])],
    inits,
)
model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)])
model.ir_version = 7
checker.check_model(model)
save(model, "squares.onnx")
