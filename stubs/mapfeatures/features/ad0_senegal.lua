-- Stand-in feature definitions (palms): every name the map generator places from this
-- file, all drawn with one placeholder model. Reclaim values grow with the size.
local features = {}

local function tree(description, factor)
  return {
    description = description,
    object = "ad0_senegal_palm.s3o",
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

for number = 1, 7 do
  features["ad0_senegal_" .. number] = tree("Palm", 1.0)
  features["ad0_senegal_" .. number .. "_large"] = tree("Large palm", 1.5)
end
return features
