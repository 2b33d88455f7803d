-- Stand-in feature definitions (birches): every name the map generator places from this
-- file, all drawn with one placeholder model. Reclaim values grow with the size.
local features = {}

local function tree(description, factor)
  return {
    description = description,
    object = "euro_birch_tree.s3o",
    blocking = true,
    reclaimable = true,
    energy = math.floor(40 * factor),
    metal = 0,
    damage = math.floor(60 * factor),
    footprintx = 1,
    footprintz = 1,
    customparams = {
      normaltex = "unittextures/standin_broadleaf_normal.tga",
    },
  }
end

for number = 1, 8 do
  for variant = 1, 4 do
    features[string.format("euro_birch_tree_%02d_%d", number, variant)] = tree("Birch", 0.8 + variant * 0.1)
  end
end
return features
